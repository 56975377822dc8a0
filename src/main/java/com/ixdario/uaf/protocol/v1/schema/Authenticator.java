/*
 * Mutable holder for one registered authenticator. Each field is set and read through plain
 * accessors that neither check nor convert values. withAAID, withKeyID, withKeyFormat and
 * withAuthenticatorVersion set their field and return this, so they chain, e.g. new
 * Authenticator().withAAID(a).withKeyID(k).withKeyFormat(f). authenticatorVersion is written only
 * through its with method.
 */
package com.ixdario.uaf.protocol.v1.schema;

import java.util.List;

/**
 * A registered authenticator, one row of t_authenticators. appID holds tenant_id, specDBID holds
 * metadata_id, pubKey is base64 text, and keyID is stored as base64 of its bytes.
 */
public class Authenticator {

    /**
     * Read and written as getID/setID; null until set.
     */
    private String id;
    private String userName;
    private String custNo;
    private String appID;
    private String specDBID;
    private AAID aaid;
    private KeyID keyID;
    /**
     * Kept as text; nothing in this class decodes it.
     */
    private String pubKey;
    /**
     * Primitive, so an instance never given a key format reports 0, not null; signCounter,
     * regCounter and status behave the same.
     */
    private int keyFormat;
    /**
     * A caller holding an int version must cast it to short, which keeps only the low 16 bits.
     */
    private short authenticatorVersion;
    /**
     * setSignCounter stores the value as given; nothing here compares it with an earlier count.
     */
    private int signCounter;
    private int regCounter;
    private String uvi;
    /**
     * setUvs stores the caller's list itself and getUvs returns it, so later changes to that list
     * show here; pngCharacteristics is held the same way.
     */
    private List<String> uvs;
    private String deviceID;
    private String authType;
    private String transType;
    private List<PNGCharacteristics> pngCharacteristics;
    /**
     * An int code whose values are not checked by any setter here.
     */
    private int status;
    private String mobile;
    private String rf1;
    private String rf2;
    /**
     * Attached by setMetadata; nothing here keeps its AAID in step with the aaid field.
     */
    private AuthenticatorSpec metadata;
    private CertificateBean certificateBean;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCustNo() {
        return custNo;
    }

    public void setCustNo(String custNo) {
        this.custNo = custNo;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getSpecDBID() {
        return specDBID;
    }

    public void setSpecDBID(String specDBID) {
        this.specDBID = specDBID;
    }

    public AAID getAAID() {
        return aaid;
    }

    public void setAAID(AAID aaid) {
        this.aaid = aaid;
    }

    /**
     * Same effect as setAAID, but returns this for chaining.
     */
    public Authenticator withAAID(AAID aaid) {
        this.aaid = aaid;
        return this;
    }

    public KeyID getKeyID() {
        return keyID;
    }

    public void setKeyID(KeyID keyID) {
        this.keyID = keyID;
    }

    public Authenticator withKeyID(KeyID keyID) {
        this.keyID = keyID;
        return this;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public int getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(int keyFormat) {
        this.keyFormat = keyFormat;
    }

    public Authenticator withKeyFormat(int keyFormat) {
        this.keyFormat = keyFormat;
        return this;
    }

    /**
     * Mutates this instance and returns it; no copy is made, so a chained call changes the object
     * the caller already holds.
     */
    public Authenticator withAuthenticatorVersion(short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
        return this;
    }

    public int getSignCounter() {
        return signCounter;
    }

    public void setSignCounter(int signCounter) {
        this.signCounter = signCounter;
    }

    public int getRegCounter() {
        return regCounter;
    }

    public void setRegCounter(int regCounter) {
        this.regCounter = regCounter;
    }

    public String getUvi() {
        return uvi;
    }

    public void setUvi(String uvi) {
        this.uvi = uvi;
    }

    public List<String> getUvs() {
        return uvs;
    }

    public void setUvs(List<String> uvs) {
        this.uvs = uvs;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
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

    public List<PNGCharacteristics> getPngCharacteristics() {
        return pngCharacteristics;
    }

    public void setPngCharacteristics(List<PNGCharacteristics> pngCharacteristics) {
        this.pngCharacteristics = pngCharacteristics;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRf1() {
        return rf1;
    }

    public void setRf1(String rf1) {
        this.rf1 = rf1;
    }

    public String getRf2() {
        return rf2;
    }

    public void setRf2(String rf2) {
        this.rf2 = rf2;
    }

    public AuthenticatorSpec getMetadata() {
        return metadata;
    }

    public void setMetadata(AuthenticatorSpec metadata) {
        this.metadata = metadata;
    }

    public CertificateBean getCertificateBean() {
        return certificateBean;
    }

    /**
     * Held by reference like the lists above; null until set.
     */
    public void setCertificateBean(CertificateBean certificateBean) {
        this.certificateBean = certificateBean;
    }
}
