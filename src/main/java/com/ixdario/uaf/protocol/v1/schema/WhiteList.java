package com.ixdario.uaf.protocol.v1.schema;

/**
 * One access list entry: a visit address allowed for an application id. Cached in Redis as JSON
 * with a plain Gson.
 */
public class WhiteList {

    private String id;

    private String visitAddress;

    private String appID;

    public void setId(String id) {
        this.id = id;
    }

    public String getVisitAddress() {
        return visitAddress;
    }

    public void setVisitAddress(String visitAddress) {
        this.visitAddress = visitAddress;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }
}
