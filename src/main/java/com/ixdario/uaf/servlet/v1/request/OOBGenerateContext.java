/*
 * Request holder carrying scanned data and an isGen flag; it implements RequestContext, but all
 * three of its getters return null.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

public class OOBGenerateContext implements RequestContext {

    @Expose
    private String scanData;
    /**
     * Starts false, and Gson leaves it false when the body omits the field.
     */
    @Expose
    private boolean isGen = false;

    public String getScanData() {
        return scanData;
    }

    public void setScanData(String scanData) {
        this.scanData = scanData;
    }

    public boolean isGen() {
        return isGen;
    }

    public void setGen(boolean gen) {
        isGen = gen;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public String getTransNo() {
        return null;
    }

    @Override
    public String getAppID() {
        return null;
    }
}
