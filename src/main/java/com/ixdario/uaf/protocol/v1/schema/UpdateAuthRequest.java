/*
 * Message carrying an operation header, a server challenge and a policy, with Gson mapping the
 * first two to the JSON keys "header" and "challenge". When Guice builds it, the header comes
 * through setOperationHeader from the binding named "update". withOperationHeader replaces that
 * header and returns the same object, so calls can be chained after construction.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class UpdateAuthRequest {
    @Expose
    @SerializedName("header")
    private OperationHeader operationHeader;
    @Expose
    @SerializedName("challenge")
    private ServerChallenge serverChallenge;
    @Expose
    private Policy policy;

    public OperationHeader getOperationHeader() {
        return operationHeader;
    }

    @Inject
    public void setOperationHeader(@Named("update") OperationHeader operationHeader) {
        this.operationHeader = operationHeader;
    }

    public UpdateAuthRequest withOperationHeader(OperationHeader operationHeader) {
        this.operationHeader = operationHeader;
        return this;
    }

    public ServerChallenge getServerChallenge() {
        return serverChallenge;
    }

    public void setServerChallenge(ServerChallenge serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }
}
