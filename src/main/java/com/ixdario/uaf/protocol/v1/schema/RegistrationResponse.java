/*
 * Models a registration response: an operation header, registration assertions, an authenticator
 * registration and the final challenge params. The params exist in three forms that the setters
 * keep together: the parsed object, a Base64URLEncoded wrapper and the Base64 text carried under
 * fcParams. Of these, only the text is marked with Expose. The getter rebuilds the object from
 * that text on each call. The status field is not exposed and starts as ACTIVE.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.util.Convert;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class RegistrationResponse {
    @SerializedName("header")
    @Expose
    private OperationHeader operationHeader;
    /**
     * Cache of the parsed params; getFinalChallengeParams overwrites it from fcParamsBase64 on
     * every call.
     */
    private FinalChallengeParams finalChallengeParams = null;
    /* Base64 encoded final challenge params as carried in JSON */
    @SerializedName("fcParams")
    @Expose
    private String fcParamsBase64;
    private Constants.AuthenticatorStatus status = Constants.AuthenticatorStatus.ACTIVE;
    private Base64URLEncoded<FinalChallengeParams> fcParams;
    @SerializedName("assertions")
    @Expose
    private List<RegistrationAssertion> assertions;
    @SerializedName("registration")
    @Expose
    private AuthenticatorRegistration registration;

    public AuthenticatorRegistration getRegistration() {
        return this.registration;
    }

    public void setRegistration(AuthenticatorRegistration registration) {
        this.registration = registration;
    }

    public OperationHeader getOperationHeader() {
        return this.operationHeader;
    }

    public void setOperationHeader(OperationHeader operationheader) {
        this.operationHeader = operationheader;
    }

    public void setRegistrationStatus(Constants.AuthenticatorStatus status) {
        this.status = status;
    }

    public Constants.AuthenticatorStatus getRegistrationStatus() {
        return this.status;
    }

    public RegistrationResponse withOperationHeader(OperationHeader operationheader) {
        this.operationHeader = operationheader;
        return this;
    }

    public FinalChallengeParams getFinalChallengeParams() {
        try {
            // Decodes Base64, then UTF-8, then parses the JSON. Any failure on that path, whatever
            // its cause, is reported with the same UTF-8 message. The freshly parsed object
            // replaces whatever a setter stored.
            finalChallengeParams = UAFSchemaBuilder.getGson().fromJson(Convert.fromUtf8(Convert.fromBase64(fcParamsBase64)), FinalChallengeParams.class);
        } catch (Exception e) {
            throw new RuntimeException("FinalChallengeParams is not UTF-8 encoded");
        }
        return finalChallengeParams;
    }

    public String getFCPBase64(){
        return this.fcParamsBase64;
    }

    public void setFinalChallengeParams(FinalChallengeParams finalchallengeparams) {
        this.finalChallengeParams = finalchallengeparams;
        // Built after the assignment above, because it wraps this.finalChallengeParams.
        this.fcParams = new Base64URLEncoded<>(finalChallengeParams);
        // Re-serializes with the schema Gson, so fcParamsBase64 holds that Gson's output rather
        // than any text the object came from.
        String json = UAFSchemaBuilder.getGson().toJson(finalchallengeparams, FinalChallengeParams.class);
        try {
            fcParamsBase64 = Convert.toBase64(Convert.toUtf8(json));
        } catch (Exception e) {
            throw new RuntimeException("UTF-8 encoding is not supported.");
        }
    }

    /**
     * Parses the JSON text with a plain Gson and sets the object and its wrapper; fcParamsBase64
     * becomes the JSON text encoded as UTF-8 and then Base64.
     */
    public void setFinalChallengeParams(String json) {
        this.finalChallengeParams = new Gson().fromJson(json, new TypeToken<FinalChallengeParams>() {
        }.getType());
        this.fcParams = new Base64URLEncoded<>(finalChallengeParams);
        try {
            // Encodes the caller's JSON text as given, so its whitespace and key order survive in
            // fcParamsBase64. The object setter instead writes freshly serialized JSON.
            fcParamsBase64 = Convert.toBase64(Convert.toUtf8(json));
        } catch (Exception e) {
            throw new RuntimeException("UTF-8 encoding is not supported.");
        }
    }

    public RegistrationResponse withFinalChallengeParams(FinalChallengeParams finalchallengeparams) {
        setFinalChallengeParams(finalchallengeparams);
        return this;
    }

    public List<RegistrationAssertion> getAssertions() {
        return this.assertions;
    }

    public void setAssertions(List<RegistrationAssertion> assertions) {
        this.assertions = assertions;
    }

    public RegistrationResponse withAssertions(List<RegistrationAssertion> assertions) {
        this.assertions = assertions;
        return this;
    }

}
