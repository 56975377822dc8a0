/*
 * Request holder implementing RequestContext, with a user name, transaction number and app ID plus
 * auth and transaction types as single strings, all exposed to Gson.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

public class IDAuthContext implements RequestContext {

    @Expose
    private String userName;

    @Expose
    private String transNo;

    @Expose
    private String appID;

    /**
     * A plain string here, whereas DeregContext types this through its parameter and
     * DeviceSupportContext uses a list.
     */
    @Expose
    private String authType;

    @Expose
    private String transType;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * Returns whatever was last set or deserialized; no default is applied.
     */
    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getTransNo() {
        return transNo;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }


}
