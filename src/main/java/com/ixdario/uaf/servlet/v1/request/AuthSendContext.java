/*
 * Gson-bound request context for the authentication calls, carrying the caller's identity fields
 * plus the device, challenge and authType data the handlers read.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Authentication context, read by /auth/receive and /auth/send. authType is a list; deviceID,
 * devices and transactionText are used by /auth/receive only.
 */
public class AuthSendContext implements RequestContext {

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

    @Expose
    private String deviceID;

    @Expose
    private DeviceDetails devices;

    @Expose
    private List<String> authType;

    @Expose
    private String transType;

    @Expose
    private String transactionText;

    @Expose
    private String challenge;

    /**
     * transNo, userName and appID are the three values the RequestContext interface exposes; the
     * OOB handlers shown pass these to checkWhiteListAndSetContext.
     */
    @Override
    public String getTransNo() {
        return transNo;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public String getRf1() {
        return rf1;
    }

    public String getRf2() {
        return rf2;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * deviceID, authType and transType have setters, so code can overwrite them after Gson fills
     * the object; the other fields have no setters.
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public DeviceDetails getDevices() {
        return devices;
    }

    /**
     * Gson leaves a field null when the JSON omits it, so callers must expect null here, not an
     * empty list.
     */
    public List<String> getAuthType() {
        return authType;
    }

    public void setAuthType(List<String> authType) {
        this.authType = authType;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public String getChallenge() {
        return challenge;
    }
}
