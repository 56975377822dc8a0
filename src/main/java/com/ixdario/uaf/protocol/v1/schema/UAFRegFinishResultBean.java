/*
 * Plain mutable holder for one DeregisterationRequest and one UpdateAuthRequest; both start null
 * and are filled only through their setters, so readers must check each for null.
 */
package com.ixdario.uaf.protocol.v1.schema;

public class UAFRegFinishResultBean {
    private DeregisterationRequest deregisterationRequest;
    private UpdateAuthRequest updateAuthRequest;

    public DeregisterationRequest getDeregisterationRequest() {
        return deregisterationRequest;
    }

    public void setDeregisterationRequest(DeregisterationRequest deregisterationRequest) {
        this.deregisterationRequest = deregisterationRequest;
    }

    public UpdateAuthRequest getUpdateAuthRequest() {
        return updateAuthRequest;
    }

    public void setUpdateAuthRequest(UpdateAuthRequest updateAuthRequest) {
        this.updateAuthRequest = updateAuthRequest;
    }
}
