/*
 * Holds one device record as @Expose fields with accessors and no logic; each setter stores its
 * argument and each getter returns it unchanged. id, createTimeStamp and updateTimeStamp have
 * setters only, so other code cannot read them back from the bean. Gson reads fields directly, so
 * these three still appear in its JSON output.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

import java.sql.Timestamp;

/**
 * A user's device, one row of t_devices, and the "devices" object of requests and of the
 * device list response. appID holds tenant_id.
 */
public class DeviceDetails {

    @Expose
    private String id;

    @Expose
    private String userName;

    @Expose
    private String appID;

    @Expose
    private String authType;

    @Expose
    private String transType;

    /**
     * AuthReceiveHandler copies this value into the context's deviceID when the request gives no
     * top-level deviceID.
     */
    @Expose
    private String deviceID;

    @Expose
    private String deviceName;

    @Expose
    private String deviceAliasName;

    @Expose
    private String deviceType;

    @Expose
    private String osType;

    @Expose
    private String osVersion;

    /**
     * imei and mac are stored exactly as given, with no format check here; AuthReceiveHandler runs
     * Validator.validateDeviceDetails on the whole object when it arrives in a request.
     */
    @Expose
    private String imei;

    @Expose
    private String mac;

    /**
     * A primitive int, so a device read from JSON that has no "status" key gets 0; this class does
     * not define what each value means.
     */
    @Expose
    private int status;

    /**
     * Nullable; when it is null and Gson is not set to serialize nulls, the key is left out of the
     * JSON.
     */
    @Expose
    private Timestamp createTimeStamp;

    @Expose
    private Timestamp updateTimeStamp;

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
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

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAliasName() {
        return deviceAliasName;
    }

    public void setDeviceAliasName(String deviceAliasName) {
        this.deviceAliasName = deviceAliasName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreateTimeStamp(Timestamp createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public void setUpdateTimeStamp(Timestamp updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }
}
