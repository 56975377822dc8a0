/*
 * Request holder implementing RequestContext, with user, transaction, app and device identifiers
 * plus rf1, rf2 and a from field, all exposed to Gson. Its type parameter sets the type of
 * transType and authType together.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

/**
 * Because of type erasure, Gson can only build the right T when it is given the full parameterized
 * type, such as through a TypeToken.
 */
public class DeregContext<T> implements RequestContext {

    @Expose
    private String transNo;

    @Expose
    private String userName;

    @Expose
    private String rf1;

    @Expose
    private String rf2;

    @Expose
    private String appID;

    /**
     * Shares T with authType, so a caller cannot give the two fields different types.
     */
    @Expose
    private T transType;

    @Expose
    private T authType;

    @Expose
    private String deviceID;

    @Expose
    private String from;


    @Override
    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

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

    public T getTransType() {
        return transType;
    }

    public void setTransType(T transType) {
        this.transType = transType;
    }

    public T getAuthType() {
        return authType;
    }

    public void setAuthType(T authType) {
        this.authType = authType;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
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

}
