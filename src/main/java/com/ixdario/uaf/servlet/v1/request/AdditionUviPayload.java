/*
 * Gson-exposed pair of a transaction number and additionuvi with plain accessors; it has the same
 * fields as AddUviContext but does not implement RequestContext.
 */
package com.ixdario.uaf.servlet.v1.request;

import com.google.gson.annotations.Expose;

public class AdditionUviPayload {

    @Expose
    private String transNo;

    @Expose
    private String additionuvi;

    public String getTransNo() {
        return transNo;
    }

    public String getAdditionuvi() {
        return additionuvi;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public void setAdditionuvi(String additionuvi) {
        this.additionuvi = additionuvi;
    }
}
