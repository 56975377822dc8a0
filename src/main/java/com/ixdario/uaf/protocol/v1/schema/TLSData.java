/*
 * Carries TLS channel details for JSON: server endpoint, TLS unique value, a channel ID under the
 * key cid_pubkey and a server certificate under the key tlsServerCertificate. It has only getters
 * and fluent with-methods, so values are set by chained calls that each return this.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TLSData {

    @SerializedName("serverEndPoint")
    @Expose
    private String serverEndPoint;

    @SerializedName("tlsUnique")
    @Expose
    private String tlsUnique;

    @Expose
    @SerializedName("cid_pubkey")
    private ChannelID channelID;

    @Expose
    @SerializedName("tlsServerCertificate")
    private String serverCert;


    /**
     * @return Server End point
     */
    public String getServerEndPoint() {
        return this.serverEndPoint;
    }

    public TLSData withServerEndPoint(String serverend) {
        this.serverEndPoint = serverend;
        return this;
    }

    /**
     * @return TLS unique
     */
    public String getTLSUnique() {
        return this.tlsUnique;
    }

    public TLSData withTLSUnique(String tlsUnique) {
        this.tlsUnique = tlsUnique;
        return this;
    }

    public ChannelID getChannelID() {
        return this.channelID;
    }

    public TLSData withChannelID(ChannelID channelID) {
        this.channelID = channelID;
        return this;
    }

    public String getServerCert() {
        return this.serverCert;
    }

    public TLSData withServerCert(String serverCert) {
        this.serverCert = serverCert;
        return this;
    }

}
