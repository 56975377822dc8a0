/*
 * Checks the registration jobs over HTTP for tenant t6, auth type "00". It covers the request
 * /reg/receive issues and the context it caches in Redis, and the rows /reg/send stores. It also
 * covers a device update that fails, a channel id in the final challenge params, and three
 * refusals: an unissued challenge, a wrong signature and a replayed response. All tests share one
 * WebApp and database, and each uses its own user and device.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.protocol.v1.schema.ChannelID;
import com.ixdario.uaf.protocol.v1.schema.TLSData;
import com.ixdario.util.Convert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /reg/receive and /reg/send over HTTP for the local fingerprint type "00" of tenant t6. */
public class RegistrationFlowTest {
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Only type "00" is allowed for trans type Flow.TRANS_TYPE, so the policy below names
        // UafFixture.AAID alone.
        TestDatabase.reset(UafFixture.tenant("t6", Flow.TRANS_TYPE, "00"));
        app = new WebApp();
        UafFixture.trustFacets("t6");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /** The request carries header, challenge, username and policy; /reg/send will compare the cached context. */
    @Test
    public void regReceiveIssuesARequestAndCachesItsContext() throws Exception {
        JsonObject answer = Flow.regReceive(app, "t6", "bob", "dev-b", "00");
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        JsonObject request = JsonParser.parseString(answer.get("uafRequest").getAsString()).getAsJsonArray().get(0)
                .getAsJsonObject();
        JsonObject header = request.getAsJsonObject("header");
        assertEquals("Reg", header.get("op").getAsString());
        assertEquals(UafFixture.appId("t6"), header.get("appID").getAsString());
        // serverData must be present and non-empty in the header.
        assertTrue(header.get("serverData").getAsString().length() > 0);
        String challenge = request.get("challenge").getAsString();
        // The challenge must decode from base64 to at least 32 bytes.
        assertTrue(Convert.fromBase64(challenge).length >= 32);
        assertEquals("bob", request.get("username").getAsString());
        assertEquals(UafFixture.AAID, request.getAsJsonObject("policy").getAsJsonArray("accepted").get(0)
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("aaid").get(0).getAsString());

        // Registration caches under the prefix "uaf.req.context.", where authentication uses
        // "uaf.auth.context."; here deviceID is kept as "dev-b".
        String cached = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get()
                .getRedisValue("uaf.req.context." + challenge + "-" + DigestUtils.sha1Hex("bob"));
        assertEquals("userName:bob,rf1:,rf2:,appID:t6,deviceID:dev-b,transType:01,authType:00,challenge:", cached);
    }

    /** Stored ACTIVE with its key id and device; the next /reg/receive names it as disallowed. */
    @Test
    public void regSendStoresTheAuthenticatorAndTheDevice() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, authenticator, "t6", "carol", "dev-c", "00");
        // The join matches the device row on user, tenant, device id and auth type, so it finds
        // the device stored together with this key; both must be 1 (ACTIVE).
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT a.status, a.keyid, a.device_id, d.status"
                     + " FROM t_authenticators a JOIN t_devices d ON d.user_name=a.user_name AND d.tenant_id=a.tenant_id"
                     + " AND d.device_id=a.device_id AND d.auth_type=a.auth_type WHERE a.user_name='"
                     + DigestUtils.sha1Hex("carol") + "'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals(Convert.toBase64(authenticator.keyId), rs.getString(2));
            assertEquals("dev-c", rs.getString(3));
            assertEquals(1, rs.getInt(4));
        }

        // Once carol's key is stored, a new request lists it under policy.disallowed so that it is
        // not registered again.
        JsonObject again = Flow.regReceive(app, "t6", "carol", "dev-c", "00");
        JsonObject disallowed = JsonParser.parseString(again.get("uafRequest").getAsString()).getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonObject("policy").getAsJsonArray("disallowed").get(0).getAsJsonObject();
        assertEquals(UafFixture.AAID, disallowed.getAsJsonArray("aaid").get(0).getAsString());
        assertEquals(Convert.toBase64(authenticator.keyId), disallowed.getAsJsonArray("keyIDs").get(0).getAsString());
    }

    /** A second registration on a known device sets its status again; when that update fails, so does /reg/send. */
    @Test
    public void regSendFailsWhenTheDeviceStatusUpdateFails() throws Exception {
        // The first registration creates the dev-e device row; the second registration below has
        // to update it.
        Flow.register(app, new TestAuthenticator(UafFixture.AAID), "t6", "erin", "dev-e", "00");
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
            // The trigger makes every UPDATE on t_devices fail by signalling SQLSTATE 45000, so
            // the device status update inside /reg/send cannot succeed.
            st.execute("CREATE TRIGGER t_devices_no_update BEFORE UPDATE ON t_devices FOR EACH ROW SIGNAL SQLSTATE '45000'");
            try {
                String request = Flow.regReceive(app, "t6", "erin", "dev-e", "00").get("uafRequest").getAsString();
                JsonObject answer = Flow.regSend(app, "t6", "erin", "dev-e", "00",
                        new TestAuthenticator(UafFixture.AAID).register(request));
                // The failed update turns the whole /reg/send into 1400 instead of a partial
                // success.
                assertEquals(answer.toString(), 1400, Flow.status(answer));
            } finally {
                // Dropping the trigger in finally keeps the shared database usable for the other
                // tests even if the assertion fails.
                st.execute("DROP TRIGGER t_devices_no_update");
            }
        }
    }

    /** fcParams may carry the TLS channel id as a JWK key, a JSON object under cid_pubkey. */
    @Test
    public void regSendAcceptsAChannelIdJwkKeyInTheFinalChallengeParams() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        // An EC P-256 public key in JWK form, passed as a JSON object and not as a string.
        JsonObject jwk = JsonParser.parseString("{\"kty\":\"EC\",\"crv\":\"P-256\","
                + "\"x\":\"MKBCTNIcKUSDii11ySs3526iDZ8AiTo7Tu6KPAqv7D4\","
                + "\"y\":\"4Etl6SRW2YiLUrN5vfvVHuhp7x8PxltmWWlbbM4IFyM\"}").getAsJsonObject();
        // Set before registering so that the final challenge params the authenticator builds carry
        // this channel id.
        authenticator.tlsData = new TLSData().withChannelID(new ChannelID().withJWKKey(jwk));
        // register itself asserts 1200 on both calls, so reaching the end means the JWK form was
        // accepted.
        Flow.register(app, authenticator, "t6", "fay", "dev-fay", "00");
    }

    @Test
    public void regSendRefusesAnUnissuedChallengeAWrongSignatureAndAReplay() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        String issued = Flow.regReceive(app, "t6", "dave", "dev-d", "00").get("uafRequest").getAsString();
        JsonArray forged = JsonParser.parseString(issued).getAsJsonArray();
        // Replaces the issued challenge with one the server never handed out, so no cached context
        // matches it and the answer is 1401.
        forged.get(0).getAsJsonObject().addProperty("challenge", Convert.toBase64(new byte[32]));
        JsonObject answer = Flow.regSend(app, "t6", "dave", "dev-d", "00", authenticator.register(forged.toString()));
        assertEquals(answer.toString(), 1401, Flow.status(answer));

        // surrogate attestation: the KRD signed by a key other than the one it carries
        TestAuthenticator forger = new TestAuthenticator(UafFixture.AAID);
        // The forger keeps its own key in the KRD but signs with another authenticator's private
        // key, so the attestation signature cannot verify.
        forger.signingKey = new TestAuthenticator(UafFixture.AAID).signingKey;
        answer = Flow.regSend(app, "t6", "dave", "dev-d", "00", forger.register(issued));
        assertEquals(answer.toString(), 1400, Flow.status(answer));
        assertTrue(answer.toString(), answer.get("description").getAsString().contains("registration assertion"));

        // A fresh /reg/receive gives a new challenge for the genuine response.
        String response = authenticator.register(
                Flow.regReceive(app, "t6", "dave", "dev-d", "00").get("uafRequest").getAsString());
        assertEquals(1200, Flow.status(Flow.regSend(app, "t6", "dave", "dev-d", "00", response)));
        // Sending the same accepted response a second time must be refused with 1407.
        answer = Flow.regSend(app, "t6", "dave", "dev-d", "00", response);
        assertEquals(answer.toString(), 1407, Flow.status(answer));
        // Exactly one row exists for dave, so neither refused attempt nor the replay stored an
        // authenticator.
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t_authenticators WHERE user_name='"
                     + DigestUtils.sha1Hex("dave") + "'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
