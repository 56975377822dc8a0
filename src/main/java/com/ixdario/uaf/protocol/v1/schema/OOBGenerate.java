package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;

/**
 * POJO Class used by Gson to deserialize the OOB response
 */
public class OOBGenerate {
    /**
     * No SerializedName is used, so the JSON keys must be exactly authToken and qrcode. Renaming a
     * field changes what Gson reads.
     */
    @Expose
    private String authToken;
    @Expose
    private String qrcode;

    /**
     * getter method to get AuthToken value
     * @return value of Auth Token
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * setter method to set AuthToken value
     * @param authToken value received from the server
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * getter method to get QR Code
     * @return QR-code value received from the server
     */
    public String getQrcode() {
        return qrcode;
    }

    /**
     * setter method to set qr code value received fromt the server
     * @param qrcode QR-code value received from the server
     */
    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
