/*
 * Gson-bound, getter-only request context for a user-info query, adding deviceID and two
 * list-valued filters to the common identity fields.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * /user/info context. authType and transType are lists, as UserInfoQueryProcessor.getUserInfo
 * takes them.
 */
public class GetUserInfoContext implements RequestContext {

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
    private String deviceID;

    /**
     * The JSON must give an array here; a single string would make Gson fail to parse the whole
     * context.
     */
    @Expose
    private List<String> authType;

    @Expose
    private List<String> transType;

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

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Both list getters return null, not an empty list, when the JSON leaves the field out,
     * because Gson does not create absent collections.
     */
    public List<String> getAuthType() {
        return authType;
    }

    public List<String> getTransType() {
        return transType;
    }
}
