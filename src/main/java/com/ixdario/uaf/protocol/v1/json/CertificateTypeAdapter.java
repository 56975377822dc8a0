/*
 * Gson adapter that writes a Certificate as the base64 of its encoded form and reads one back
 * through the attestation certificate handler of a statically injected CryptoEngine.
 * createInstance always returns null through emptyCertificate. The static engine must be set
 * before any decode, since decode dereferences it directly.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;

import java.lang.reflect.Type;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

public class CertificateTypeAdapter
        implements InstanceCreator<Certificate>, JsonDeserializer<Certificate>, JsonSerializer<Certificate> {

    @Inject
    private static CryptoEngine cryptoEngine = null;

    /*
     * @see com.google.gson.InstanceCreator#createInstance(java.lang.reflect.Type)
     */
    @Override
    public Certificate createInstance(Type type) {
        return emptyCertificate(type);
    }

    /*
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public JsonElement serialize(Certificate src, Type typeOfSrc, JsonSerializationContext context) {
        return encode(src, typeOfSrc, context);
    }

    /*
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public Certificate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decode(json, typeOfT, context);
    }

    public Certificate emptyCertificate(Type type) {
        return null;
    }

    public JsonElement encode(Certificate src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            // A null certificate throws NullPointerException here, which is not caught and so is
            // not turned into a JsonParseException.
            return context.serialize(Convert.toBase64(src.getEncoded()));
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            // The thrown exception carries only the certificate's string form; the original cause
            // appears only in the printed stack trace.
            throw new JsonParseException("Error encoding certificate: " + src);
        }
    }

    public Certificate decode(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // Parsing is delegated so that certificates are read by the same handler the crypto
            // engine uses for attestation.
            return cryptoEngine.getAttestationCertHandler().parseCertificate(Convert.fromBase64(json.getAsString()));
        } catch (CertificateException e) {
            e.printStackTrace();
            // The message includes the whole base64 input, which can be long.
            throw new JsonParseException("Error parsing certificate: " + json.getAsString());
        }
    }
}
