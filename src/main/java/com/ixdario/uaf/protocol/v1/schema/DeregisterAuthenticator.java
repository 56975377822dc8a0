package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

/**
 * One authenticator to deregister: JSON keys "aaid" and "keyID".
 */
public class DeregisterAuthenticator {

    @Expose
    private AAID aaid;

    @Expose
    private KeyID keyID;

    public AAID getAaid() {
        return aaid;
    }

    public void setAaid(AAID aaid) {
        this.aaid = aaid;
    }

    public void setKeyID(KeyID keyID) {
        this.keyID = keyID;
    }
}
