package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.util.Convert;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Authentication response as carried in JSON, the counterpart of RegistrationResponse.
 * fcParamsBase64 is the carried form of the final challenge params.
 */
public class AuthenticationResponse {
    @SerializedName("header")
    @Expose
    private OperationHeader operationHeader;
    private FinalChallengeParams finalChallengeParams = null;
    /* Base64 encoded final challenge params as carried in JSON */
    @SerializedName("fcParams")
    @Expose
    private String fcParamsBase64;
    @SerializedName("assertions")
    @Expose
    private List<AuthenticationAssertion> assertions;
    @SerializedName("authentication")
    @Expose
    private AuthenticatorRegistration authentication;

    public OperationHeader getOperationHeader() {
        return this.operationHeader;
    }

    /**
     * Decodes fcParamsBase64 on every call, as RegistrationResponse does. Any exception from
     * Base64, UTF-8 or JSON parsing is rethrown as a RuntimeException with this message.
     */
    public FinalChallengeParams getFinalChallengeParams() {
        try {
            finalChallengeParams = UAFSchemaBuilder.getGson().fromJson(Convert.fromUtf8(Convert.fromBase64(fcParamsBase64)), FinalChallengeParams.class);
        } catch (Exception e) {
            throw new RuntimeException("FinalChallengeParams is not UTF-8 encoded");
        }
        return finalChallengeParams;
    }

    public String getFCPBase64(){
        return this.fcParamsBase64;
    }

    public List<AuthenticationAssertion> getAuthenticatorAssertions() {
        return this.assertions;
    }

    public AuthenticatorRegistration getAuthentication() {
        return this.authentication;
    }
}
