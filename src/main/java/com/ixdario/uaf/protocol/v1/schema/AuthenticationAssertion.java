/*
 * One authentication assertion in JSON form: the scheme name under the key assertionScheme, the
 * authenticator response under assertion, and extensions under exts. Each property has a getter, a
 * setter and a with-method that returns this, so calls can be chained.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthenticationAssertion {
	
    @SerializedName("assertionScheme")
    @Expose
    private String signDataScheme;
    
    /**
     * Gson's default handling skips ASMSignResponse's transient fields, so the assertion's
     * contents are carried only if a type adapter for ASMSignResponse is registered.
     */
    @SerializedName("assertion")
    @Expose
    private ASMSignResponse signResponse;
    
    @Expose
    @SerializedName("exts")
    private List<Extension> extensions;

    public String getSignDataScheme() {
        return signDataScheme;
    }

    public void setSignDataScheme(String signDataScheme) {
        this.signDataScheme = signDataScheme;
    }

    public AuthenticationAssertion withSignDataScheme(String signDataScheme) {
        this.signDataScheme = signDataScheme;
        return this;
    }

    public ASMSignResponse getSignResponse() {
        return signResponse;
    }

    public void setSignResponse(ASMSignResponse signResponse) {
        this.signResponse = signResponse;
    }

    public AuthenticationAssertion withSignResponse(ASMSignResponse signResponse) {
        this.signResponse = signResponse;
        return this;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<Extension> extensions) {
        this.extensions = extensions;
    }

    public AuthenticationAssertion withExtensions(List<Extension> extensions) {
        this.extensions = extensions;
        return this;
    }
}
