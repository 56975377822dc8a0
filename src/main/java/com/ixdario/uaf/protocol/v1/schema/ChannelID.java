package com.ixdario.uaf.protocol.v1.schema;

/**
 * The TLS channel id, either as a string id or as a JWK key. ChannelIDTypeAdapter writes the
 * string id when it is set, otherwise the JWK key, and reads a JSON object back as the JWK key.
 */
public class ChannelID {

    private String strID;

    private Object jwkKey;

    public String getStrID() {
        return strID;
    }

    public ChannelID withStrID(String strID) {
        this.strID = strID;
        return this;
    }

    public Object getJWKKey() {
        return jwkKey;
    }

    public ChannelID withJWKKey(Object jwkKey) {
        this.jwkKey = jwkKey;
        return this;
    }
}
