package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * This maps to JSON as "header", "challenge", "username" and "policy". Built by Guice, which
 * injects the registration header; the challenge starts empty and is filled by the caller.
 */
public class RegistrationRequest {

    @SerializedName("header")
    @Expose
    private OperationHeader header;

    @SerializedName("challenge")
    @Expose
    private ServerChallenge challenge = new ServerChallenge();

    @Expose
    private String username;

    @Expose
    private Policy policy;

    public OperationHeader getHeader() {
        return header;
    }

    @Inject
    private void setHeader(@Named("registration") OperationHeader header) {
        this.header = header;
    }

    public ServerChallenge getChallenge() {
        return challenge;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }
}
