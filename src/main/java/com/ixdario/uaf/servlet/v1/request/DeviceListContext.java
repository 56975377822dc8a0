/*
 * Gson-bound request context for listing a user's devices; it has only getters, so its values are
 * exactly what the parsed JSON supplied.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

/**
 * /device/list context: the user (userName, rf1, rf2) within appID.
 */
public class DeviceListContext implements RequestContext {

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

    /**
     * rf1 and rf2 are outside the RequestContext interface, so callers must hold the concrete type
     * to read them.
     */
    public String getRf1() {
        return rf1;
    }

    public String getRf2() {
        return rf2;
    }
}
