/*
 * Carries one registration assertion for JSON: a scheme name, the authenticator's response,
 * optional PNG display characteristics and extensions. The Java field names differ from the JSON
 * keys, so the SerializedName annotations set the wire names. Every field is marked with Expose.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegistrationAssertion {

    /**
     * Sent and read under the JSON key assertionScheme.
     */
    @SerializedName("assertionScheme")
    @Expose
    private String keyRegistrationDataScheme;
    /**
     * Sent and read under the key assertion, not under the Java field name.
     */
    @SerializedName("assertion")
    @Expose
    private ASMRegResponse authenticatorResponse;
    /**
     * A list here, while Transaction keeps a single PNGCharacteristics under the same key.
     */
    @SerializedName("tcDisplayPNGCharacteristics")
    @Expose
    private List<PNGCharacteristics> tcDisplayPNGCharacteristics;
    /**
     * Written and read as exts on the wire.
     */
    @Expose
    @SerializedName("exts")
    private List<Extension> extensions;
    /**
     * @return Assertion Scheme
     */
    public String getKeyRegistrationDataScheme() {
        return this.keyRegistrationDataScheme;
    }

    /**
     * Assertion Scheme
     */
    public void setKeyRegistrationDataScheme(String keyregistrationdatascheme) {
        this.keyRegistrationDataScheme = keyregistrationdatascheme;
    }

    public RegistrationAssertion withKeyRegistrationDataScheme(String keyregistrationdatascheme) {
        this.keyRegistrationDataScheme = keyregistrationdatascheme;
        return this;
    }

    /**
     * @return Assertion
     */
    public ASMRegResponse getAuthenticatorResponse() {
        return this.authenticatorResponse;
    }

    /**
     * Assertion
     */
    public void setAuthenticatorResponse(ASMRegResponse keyregistrationdata) {
        this.authenticatorResponse = keyregistrationdata;
    }

    /**
     * Sets authenticatorResponse, the same field that setAuthenticatorResponse writes, and returns
     * this so calls can be chained.
     */
    public RegistrationAssertion withKeyRegistrationData(ASMRegResponse keyregistrationdata) {
        this.authenticatorResponse = keyregistrationdata;
        return this;
    }

    /**
     * Encoded PNG Characteristics
     */
    public List<PNGCharacteristics> getTcDisplayPNGCharacteristics() {
        return this.tcDisplayPNGCharacteristics;
    }

    /**
     * Encoded PNG Characteristics
     */
    public void setTcDisplayPNGCharacteristics(List<PNGCharacteristics> encodedpngcharacteristics) {
        this.tcDisplayPNGCharacteristics = encodedpngcharacteristics;
    }

    public List<Extension> getExtensions() {
        return this.extensions;
    }

    public void setExtensions(List<Extension> assertionextensions) {
        this.extensions = assertionextensions;
    }

    public RegistrationAssertion withExtensions(List<Extension> assertionextensions) {
        this.extensions = assertionextensions;
        return this;
    }
}
