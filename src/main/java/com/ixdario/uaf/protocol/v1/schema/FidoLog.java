/*
 * Holds one logged exchange as plain fields: the raw request and response text, the user and
 * transaction it concerned, a numeric operation type and code, an error text, and the local and
 * remote addresses. Setters store their values unchanged and getters return them; id has a setter
 * only.
 */
package com.ixdario.uaf.protocol.v1.schema;

/**
 * The log of one request and its response, one row of t_fido_log. appID holds tenant_id.
 */
public class FidoLog {

    private String id;

    /**
     * No length limit is applied here, so the full message body is kept as given.
     */
    private String request;

    private String response;

    private String appID;

    private String userName;

    private String transNo;

    private String authType;

    private String transType;

    /**
     * operType and operCode are primitive ints, so an unset value reads as 0; the meaning of each
     * code is defined outside this class.
     */
    private int operType;

    private int operCode;

    private String operError;

    /**
     * Both addresses are kept as plain strings with no parsing or format check, so IPv4 and IPv6
     * text both fit.
     */
    private String localIP;

    private String remoteIP;

    public void setId(String id) {
        this.id = id;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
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

    public int getOperType() {
        return operType;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public int getOperCode() {
        return operCode;
    }

    public void setOperCode(int operCode) {
        this.operCode = operCode;
    }

    public String getOperError() {
        return operError;
    }

    public void setOperError(String operError) {
        this.operError = operError;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }
}
