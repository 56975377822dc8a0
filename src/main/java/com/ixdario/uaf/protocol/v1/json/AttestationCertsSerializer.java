/*
 * Converts a list of attestation certificates to and from a JSON array of Base64 strings, one
 * string per certificate's encoded bytes. It also gives Gson an empty list when Gson needs a new
 * instance. Each of the three Gson interface methods at the bottom forwards to a matching public
 * helper, and the helpers hold all the logic. A certificate that fails to encode or decode is
 * printed and skipped without stopping the loop, so the output array or list can be shorter than
 * the input.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.ListAttestationCerts;
import com.ixdario.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class AttestationCertsSerializer implements InstanceCreator<ListAttestationCerts<?>>,
        JsonDeserializer<ListAttestationCerts<?>>, JsonSerializer<ListAttestationCerts<?>> {

    /**
     * Returns an empty certificate list whatever Type is passed in.
     */
    public ListAttestationCerts<?> newCertsList(Type type) {
        return new ListAttestationCerts<Certificate>();
    }


    public JsonElement serializeCerts(ListAttestationCerts<?> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray certs = new JsonArray();
        // The cast is unchecked, so an element that is not a Certificate throws ClassCastException
        // while the loop runs, and that exception is not caught here.
        for (Certificate cert : (ListAttestationCerts<Certificate>) src) {
            try {
                // context.serialize on a String gives a JSON string primitive, so the result is a
                // flat array of strings with no wrapping object.
                certs.add(context.serialize(Convert.toBase64(cert.getEncoded())));
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }
        return certs;
    }


    public ListAttestationCerts<?> deserializeCerts(JsonElement json,
                                                    Type typeOfT, JsonDeserializationContext context) {
        ListAttestationCerts<Certificate> certs = new ListAttestationCerts<Certificate>();
        // getAsJsonArray throws IllegalStateException for input that is not an array, and the
        // per-element catch below does not handle it. An empty array returns an empty list.
        JsonArray certsJson = json.getAsJsonArray();
        for (JsonElement cert : certsJson) {
            try {
                // Each element is Base64-decoded and parsed as one X.509 certificate, with a new
                // factory for each element. The list keeps the order of the array.
                certs.add(
                        CertificateFactory.getInstance("X.509").generateCertificate(
                                new ByteArrayInputStream(Convert.fromBase64(cert.getAsString()))
                        )
                );
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        return certs;
    }

    @Override
    public ListAttestationCerts<?> createInstance(Type type) {
        return newCertsList(type);
    }

    @Override
    public JsonElement serialize(ListAttestationCerts<?> src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeCerts(src, typeOfSrc, context);
    }

    @Override
    public ListAttestationCerts<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeCerts(json, typeOfT, context);
    }
}
