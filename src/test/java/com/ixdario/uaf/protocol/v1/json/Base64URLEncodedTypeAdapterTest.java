/*
 * Checks that Base64URLEncodedTypeAdapter, registered for Base64URLEncoded<byte[]>, writes a
 * byte[] payload as one base64 JSON string and reads it back.
 */
package com.ixdario.uaf.protocol.v1.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixdario.uaf.protocol.v1.schema.Base64URLEncoded;

import java.lang.reflect.Type;

import org.junit.Test;

public class Base64URLEncodedTypeAdapterTest {

    /** A byte[] payload travels as the base64 of the bytes themselves. */
    @Test
    public void bytesTravelAsPlainBase64() {
        Type type = new TypeToken<Base64URLEncoded<byte[]>>() {
        }.getType();
        Gson gson = new GsonBuilder().registerTypeAdapter(type,
                new Base64URLEncodedTypeAdapter<byte[]>(new TypeToken<byte[]>() {
                })).create();

        // The adapter is bound to the parameterized type, so toJson is given that type explicitly.
        // Bytes 01 02 03 form 24 bits that encode as AQID, and BAUG decodes to 04 05 06.
        assertEquals("\"AQID\"", gson.toJson(new Base64URLEncoded<byte[]>(new byte[] {1, 2, 3}), type));
        Base64URLEncoded<byte[]> back = gson.fromJson("\"BAUG\"", type);
        assertArrayEquals(new byte[] {4, 5, 6}, back.getData());
    }
}
