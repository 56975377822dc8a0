/*
 * Holds one certificate record as plain mutable fields with a getter and setter for each and no
 * other logic. Each setter stores its argument unchanged and each getter returns it, so callers
 * may fill the fields in any order.
 */
package com.ixdario.uaf.protocol.v1.schema;

import java.sql.Timestamp;

/**
 * A certificate issued for an authenticator, one row of t_certificate. regCounter is the
 * cert_no column; isRepeat is "1" when the device already held a certificate, else "0".
 */
public class CertificateBean {

    private String crtId;

    private String authId;

    private String keyId;

    private String certId;

    private String certText;

    /**
     * A primitive int, so a bean that was never given a value reports 0 rather than null, and an
     * unset count cannot be told apart from a stored zero.
     */
    private int regCounter;

    private String data1;

    private String data2;

    /**
     * Nullable; the getter returns the same mutable Timestamp instance that was set, so changing
     * that object later also changes this bean.
     */
    private Timestamp creates;

    private String tenantId;

    private String deviceId;

    private String authType;

    private String transType;

    private String aaid;

    /**
     * Held as a String rather than a boolean, so null means unset and stays distinct from "0";
     * compare it with equals, not ==.
     */
    private String isRepeat;

    public String getCrtId() {
        return crtId;
    }

    public void setCrtId(String crtId) {
        this.crtId = crtId;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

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

    public int getRegCounter() {
        return regCounter;
    }

    /**
     * Any int is accepted here, including negative values; no range check is made.
     */
    public void setRegCounter(int regCounter) {
        this.regCounter = regCounter;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public Timestamp getCreates() {
        return creates;
    }

    public void setCreates(Timestamp creates) {
        this.creates = creates;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public String getIsRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(String isRepeat) {
        this.isRepeat = isRepeat;
    }
}
