package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.util.Convert;

/**
 * The raw key id bytes. On the wire it is one base64 string, written and read by KeyIDTypeAdapter.
 */
public class KeyID {

    private byte[] id;

    public byte[] getId() {
        return id;
    }

    public KeyID withId(byte[] id) {
        this.id = id;
        return this;
    }

    /**
     * The id as base64, the same text KeyIDTypeAdapter writes.
     */
    @Override
    public String toString() {
        return Convert.toBase64(id);
    }
}
