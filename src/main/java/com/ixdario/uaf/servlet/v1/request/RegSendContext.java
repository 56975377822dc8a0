/*
 * Request holder implementing RequestContext with the same user, transaction, app, rf1, rf2, type,
 * DeviceDetails and challenge fields as RegContext, minus deviceID and plus a mobile value, all
 * exposed to Gson. Unlike RegContext, it has a single accessor pair for the user name. Every
 * member is a plain field with a getter and setter and no checks.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.google.gson.annotations.Expose;

public class RegSendContext implements RequestContext {

    @Expose
    private String transNo;

    @Expose
    private String userName;

    /**
     * A field RegContext lacks; it is not part of RequestContext, so only code using this class
     * reads it.
     */
    @Expose
    private String mobile;

    @Expose
    private String rf1;

    @Expose
    private String rf2;

    @Expose
    private String appID;

    @Expose
    private String transType;

    @Expose
    private String authType;

    @Expose
    private String opType;

    @Expose
    private DeviceDetails devices;

    /**
     * Stored as given; nothing here creates or checks it.
     */
    @Expose
    private String challenge;

    @Override
    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    /**
     * The only accessor for userName here, whereas RegContext also offers getUsername.
     */
    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public DeviceDetails getDevices() {
        return devices;
    }

    public void setDevices(DeviceDetails devices) {
        this.devices = devices;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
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

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
}
