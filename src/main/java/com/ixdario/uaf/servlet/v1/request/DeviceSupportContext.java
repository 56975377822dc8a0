/*
 * Request holder for a device support query: a transaction number, an app ID, lists of auth and
 * transaction types, and one DeviceDetails value, all exposed to Gson. It implements
 * RequestContext, but it does not store a user name.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.util.IdGenerator;
import com.google.gson.annotations.Expose;

import java.util.List;

public class DeviceSupportContext implements RequestContext {

    @Expose
    private String transNo;

    /**
     * A list here, unlike the single strings used by RegContext and IDAuthContext; it stays null
     * when the body omits it.
     */
    @Expose
    private List<String> authType;

    @Expose
    private String appID;

    @Expose
    private List<String> transType;

    /**
     * One DeviceDetails object, not a collection.
     */
    @Expose
    private DeviceDetails devices;

    @Override
    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public List<String> getAuthType() {
        return authType;
    }

    public void setAuthType(List<String> authType) {
        this.authType = authType;
    }

    @Override
    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * Nothing is stored, so each call returns whatever IdGenerator.generateId() yields at that
     * moment. Read it once if one stable name is needed.
     */
    @Override
    public String getUserName() {
        return IdGenerator.generateId();
    }

    public void setTransType(List<String> transType) {
        this.transType = transType;
    }


    public List<String> getTransType() {
        return transType;
    }

    public DeviceDetails getDevices() {
        return devices;
    }

    public void setDevices(DeviceDetails devices) {
        this.devices = devices;
    }

}
