/*
 * Request holder for a transaction number and an additionuvi value, with both fields marked for
 * Gson. Through RequestContext only getTransNo returns data, since getUserName and getAppID always
 * return null.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

public class AddUviContext implements RequestContext{

    @Expose
    private String transNo;

    @Expose
    private String additionuvi;

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public String getTransNo() {
        return transNo;
    }

    @Override
    public String getAppID() {
        return null;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public void setAdditionuvi(String additionuvi) {
        this.additionuvi = additionuvi;
    }

    public String getAdditionuvi() {
        return additionuvi;
    }
}
