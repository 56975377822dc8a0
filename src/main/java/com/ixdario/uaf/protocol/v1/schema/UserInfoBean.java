/*
 * Collects one user's authenticator details for output. Every field is @Expose and has only a
 * setter, so a caller fills the bean and Gson then reads it through its fields, since there are no
 * getters.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

/**
 * One registered authenticator of a user, as returned by /user/info.
 */
public class UserInfoBean {

    @Expose
    private String aaid;

    @Expose
    private String authType;

    @Expose
    private String custNo;

    @Expose
    private String deviceId;

    @Expose
    private String keyFormat;

    /**
     * A plain String, not a KeyID, so whatever text the caller sets here is written as it is, with
     * no base64 step of its own.
     */
    @Expose
    private String keyid;

    @Expose
    private String mobile;

    /**
     * regCounter and signCounter are primitive ints, so a counter that was never set is written as
     * 0 instead of being left out of the JSON.
     */
    @Expose
    private int regCounter;

    @Expose
    private int signCounter;

    @Expose
    private String tenantId;

    @Expose
    private String transType;

    @Expose
    private String userName;

    @Expose
    private String appId;

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setCustNo(String custNo) {
        this.custNo = custNo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setKeyFormat(String keyFormat) {
        this.keyFormat = keyFormat;
    }

    public void setKeyid(String keyid) {
        this.keyid = keyid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setRegCounter(int regCounter) {
        this.regCounter = regCounter;
    }

    public void setSignCounter(int signCounter) {
        this.signCounter = signCounter;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
