package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

/**
 * Java Entity Model class used by Gson to deserialize the JSON received from the server.
 */
public class OOBInfo {
    /**
     * None of these fields carries SerializedName, so the JSON keys must match the field names
     * exactly. Renaming a field silently leaves it unset after parsing.
     */
    @Expose
    private String scanData;
    @Expose
    private String authToken;
    @Expose
    private String authData;
    /**
     * A primitive int, so a response without status leaves it at 0 rather than null. A real 0
     * therefore cannot be told apart from a missing value.
     */
    @Expose
    private int status;

    /**
     * getter method to get scanData
     * @return scanned qr code string received from the server
     */
    public String getScanData() {
        return scanData;
    }

    /**
     * setter method to set the scanData value
     * @param scanData the scanned QR code string value
     */
    public void setScanData(String scanData) {
        this.scanData = scanData;
    }

    /**
     * getter method to get Auth Token
     * @return Auth Token value received from the server
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * setter method to set the Auth Token
     * @param authToken Auth Token value received from the server
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * getter method to get the Auth Data received from
     * @return Auth Data value received from the server
     */
    public String getAuthData() {
        return authData;
    }

    /**
     * setter method to set the Auth Data received from the server
     * @param authData value to set for auth data received from the server
     */
    public void setAuthData(String authData) {
        this.authData = authData;
    }

    /**
     * getter method to get status
     * @return status passed from the server
     */
    public int getStatus() {
        return status;
    }

    /**
     * setter method to set the status of the server response
     * @param status server response status
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
