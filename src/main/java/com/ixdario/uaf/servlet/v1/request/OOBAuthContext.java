/*
 * Gson-bound, getter-only request context for the out-of-band calls; OobStatusHandler reads its
 * identity fields and transType for the whitelist check and authToken for the store lookup.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * OOB context, read by /oob/receive, /oob/send and /oob/status (which uses authToken only).
 * authType is a list.
 */
public class OOBAuthContext implements RequestContext {

    @Expose
    private String transNo;

    @Expose
    private String userName;

    @Expose
    private String appID;

    @Expose
    private String rf1;

    @Expose
    private String rf2;

    @Expose
    private List<String> authType;

    @Expose
    private String transType;

    /**
     * authToken is the key OobStatusHandler hands to OobInfoStore.getOobInfo, and it is the only
     * field that endpoint validates.
     */
    @Expose
    private String authToken;

    @Expose
    private String authData;

    @Expose
    private String transactionText;

    @Expose
    private DeviceDetails devices;

    @Override
    public String getTransNo() {
        return transNo;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    public String getRf1() {
        return rf1;
    }

    public String getRf2() {
        return rf2;
    }

    public List<String> getAuthType() {
        return authType;
    }

    /**
     * transType is a single string here, unlike the list in GetUserInfoContext, and is passed
     * unchanged to the whitelist check.
     */
    public String getTransType() {
        return transType;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthData() {
        return authData;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public DeviceDetails getDevices() {
        return devices;
    }
}
