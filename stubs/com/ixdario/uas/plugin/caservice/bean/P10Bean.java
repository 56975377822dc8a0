/*
 * Stand-in for the outside plugin API bean P10Bean, which no package registry serves. Only the
 * members the server and the stand-in plugins call.
 */
package com.ixdario.uas.plugin.caservice.bean;

/**
 * A certificate request: the DER PKCS#10 bytes and the authenticator's pre-authorisation code.
 */
public class P10Bean {

    private byte[] p10;

    private byte[] authCode;

    public byte[] getP10() {
        return p10;
    }

    public void setP10(byte[] p10) {
        this.p10 = p10;
    }

    public void setAuthCode(byte[] authCode) {
        this.authCode = authCode;
    }
}
