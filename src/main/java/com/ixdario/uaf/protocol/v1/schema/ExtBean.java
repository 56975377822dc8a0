package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

/**
 * Content of the "cert" extension: the encrypted certificate number and the certificate text.
 */
public class ExtBean {

    @Expose
    private String certNo;

    @Expose
    private String certPem;

    public void setCertNo(String certNo) {
        this.certNo = certNo;
    }

    public void setCertPem(String certPem) {
        this.certPem = certPem;
    }
}
