/*
 * A plain record of one uvi value tied to an app ID, user name, AAID and key ID, with a time
 * stamp. Every field carries @Expose, so a Gson instance built with
 * excludeFieldsWithoutExposeAnnotation reads and writes all six under their field names.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

public class AdditionUvi {

    @Expose
    private String appID;
    @Expose
    private String userName;
    @Expose
    private String aaid;
    @Expose
    private String keyID;
    /**
     * A primitive long, so it reads 0, never null, when unset or absent from the JSON.
     */
    @Expose
    private long time;
    @Expose
    private String uvi;

    public String getAppID() {
        return appID;
    }

    public String getUserName() {
        return userName;
    }

    public String getAaid() {
        return aaid;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUvi() {
        return uvi;
    }

    public void setUvi(String uvi) {
        this.uvi = uvi;
    }

}
