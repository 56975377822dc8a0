/*
 * Stand-in for the outside plugin API bean CertBean, which no package registry serves. Only the
 * members the server and the stand-in plugins call.
 */
package com.ixdario.uas.plugin.caservice.bean;

/**
 * An issued certificate: its id and its PEM text.
 */
public class CertBean {

    private String certId;

    private String certText;

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getCertText() {
        return certText;
    }

    public void setCertText(String certText) {
        this.certText = certText;
    }
}
