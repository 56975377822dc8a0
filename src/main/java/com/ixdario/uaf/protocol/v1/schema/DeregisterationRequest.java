/*
 * Pairs an injected operation header with a caller-supplied list of authenticators to deregister.
 * An instance made with new instead of through Guice keeps a null header, because the only setter
 * for it is private.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;

/**
 * This maps to JSON as "header" and "authenticators". Built by Guice, which injects the
 * deregistration header.
 */
public class DeregisterationRequest {

    @SerializedName("header")
    @Expose
    private OperationHeader operationHeader;

    @SerializedName("authenticators")
    @Expose
    private List<DeregisterAuthenticator> deregisterAuthenticators;

    public OperationHeader getOperationHeader() {
        return operationHeader;
    }

    /**
     * Private, so the header can be set only through Guice method injection, using the binding
     * named "delete".
     */
    @Inject
    private void setOperationHeader(@Named("delete") OperationHeader operationHeader) {
        this.operationHeader = operationHeader;
    }

    public List<DeregisterAuthenticator> getDeregisterAuthenticators() {
        return deregisterAuthenticators;
    }

    public void setDeregisterAuthenticators(List<DeregisterAuthenticator> deregisterAuthenticators) {
        this.deregisterAuthenticators = deregisterAuthenticators;
    }
}
