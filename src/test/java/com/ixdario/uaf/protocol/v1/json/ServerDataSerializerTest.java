/*
 * Round-trips a ServerData through the UAFSchemaBuilder Gson using the shipped crypto settings,
 * then checks that an altered serialized form is refused. The CryptoEngine is initialized from the
 * shipped properties before any serialization, since the serialized form is encrypted.
 */
package com.ixdario.uaf.protocol.v1.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Guice;
import com.ixdario.testsupport.Shipped;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.CryptoModule;
import com.ixdario.uaf.crypto.spi.support.AlgorithmNames;
import com.ixdario.uaf.protocol.v1.schema.ServerData;

import org.junit.Test;

public class ServerDataSerializerTest {

    /**
     * The shipped uaf.default.external.encryption.key (AESKeyGenerator's output) unwraps with the
     * shipped ServerDataKeyParser.wrapKey: ServerData goes out encrypted and comes back equal.
     */
    @Test
    public void serverDataRoundTripsEncryptedAndTamperedDataIsRefused() throws Exception {
        Guice.createInjector(new CryptoModule(Shipped.cryptoProperties()))
                .getInstance(CryptoEngine.class).initialize(AlgorithmNames.getNames());
        Gson gson = UAFSchemaBuilder.getGson();
        ServerData out = new ServerData().withChallenge(new byte[] {1, 2, 3, 4}).withTimestamp(1234567L)
                .withUserName("alice").withPolicyName("POLICY_t1_00_01").addTransactionHash("aGFzaA");

        // Every field set on out, the transaction hash set included, must come back equal after
        // the round trip.
        String json = gson.toJson(out);
        ServerData back = gson.fromJson(json, ServerData.class);
        assertArrayEquals(out.getChallenge(), back.getChallenge());
        assertEquals(1234567L, back.getTimestamp());
        assertEquals("alice", back.getUserName());
        assertEquals("POLICY_t1_00_01", back.getPolicyName());
        assertEquals(out.getTransactionHashSet(), back.getTransactionHashSet());

        // Character 20 of the serialized text is swapped between A and B, so it always changes.
        // Parsing the altered text must throw JsonParseException, and any other exception fails
        // the test.
        char[] c = json.toCharArray();
        c[20] = c[20] == 'A' ? 'B' : 'A';
        try {
            gson.fromJson(new String(c), ServerData.class);
            fail("tampered server data was accepted");
        } catch (JsonParseException expected) {
        }
    }
}
