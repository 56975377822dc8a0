/*
 * Checks the deregistration jobs over HTTP. Each test registers keys with Flow.register, then
 * posts /reg/delete or /reg/deleteall with a context from deregContext. It compares the AAID/keyID
 * pairs named in the returned DeregistrationRequest with the registered ones. It then reads the
 * status column of t_authenticators and t_devices through statuses. In those lists 1 is an active
 * row, 2 a deleted one and 3 a key only disabled from the server side. All tests share one WebApp
 * and tenant t6, which allows auth types "00" and "01", and each test uses its own user and
 * device.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.Convert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /reg/delete and /reg/deleteall over HTTP for authenticators registered through /reg/send: the
 * authenticators and their device rows are marked DELETED (2).
 */
public class DeregistrationFlowTest {
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Both auth types are allowed so that one user can register a fingerprint and an eyeprint
        // key on the same device.
        TestDatabase.reset(UafFixture.tenant("t6", Flow.TRANS_TYPE, "00", "01"));
        app = new WebApp();
        UafFixture.trustFacets("t6");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void regDeleteRevokesTheKeyAndNamesItInTheDeregistrationRequest() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        // An authentication request is issued before the deletion so that it can be answered
        // afterwards, showing that the deleted key no longer authenticates.
        Flow.register(app, authenticator, "t6", "kim", "dev-k", "00");
        JsonObject authContext = Flow.authContext("t6", "kim", "dev-k", "00");
        String authRequest = Flow.authReceive(app, authContext).get("uafRequest").getAsString();

        // /reg/delete takes authType and transType as single strings, while /reg/deleteall below
        // takes arrays.
        JsonObject context = deregContext("kim", "dev-k");
        context.addProperty("authType", "00");
        context.addProperty("transType", Flow.TRANS_TYPE);
        JsonObject answer = Flow.post(app, "/reg/delete", context, null);
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        assertEquals(keyIds(authenticator), deregistered(answer));
        // The authenticator row and its device row both go from 1 to 2.
        assertEquals("[2]", statuses("t_authenticators", "kim"));
        assertEquals("[2]", statuses("t_devices", "kim"));

        // The challenge was issued while the key was still active, yet answering it now fails with
        // not-found, because the deleted key is no longer found.
        answer = Flow.authSend(app, authContext, authenticator.authenticate(authRequest));
        assertEquals(answer.toString(), UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND.getStatusCode(), Flow.status(answer));
    }

    @Test
    public void regDeleteAllRevokesEveryListedTypeOfTheListedTransTypes() throws Exception {
        // Two keys for the same user and device that differ only in auth type, "00" and "01".
        TestAuthenticator fingerprint = new TestAuthenticator(UafFixture.AAID);
        TestAuthenticator eyeprint = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, fingerprint, "t6", "leo", "dev-l", "00");
        Flow.register(app, eyeprint, "t6", "leo", "dev-l", "01");

        JsonObject context = deregContext("leo", "dev-l");
        JsonArray authTypes = new JsonArray();
        authTypes.add("00");
        authTypes.add("01");
        context.add("authType", authTypes);
        // Trans type "02" has no registrations for leo, so the call finds nothing to revoke: it
        // answers not-found and both rows stay at 1.
        JsonArray otherTransType = new JsonArray();
        otherTransType.add("02");
        context.add("transType", otherTransType);
        JsonObject answer = Flow.post(app, "/reg/deleteall", context, null);
        assertEquals(answer.toString(), UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND.getStatusCode(), Flow.status(answer));
        assertEquals("[1, 1]", statuses("t_authenticators", "leo"));

        // Without transType the same call revokes both keys, which were registered under trans
        // type 01, and names both in one request.
        context.remove("transType");
        answer = Flow.post(app, "/reg/deleteall", context, null);
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        assertEquals(keyIds(fingerprint, eyeprint), deregistered(answer));
        assertEquals("[2, 2]", statuses("t_authenticators", "leo"));
        assertEquals("[2, 2]", statuses("t_devices", "leo"));
    }

    /** From the server ("01") the key is only DISABLED; the next registration on the device deletes it. */
    @Test
    public void aServerDeregisteredKeyIsDeregisteredByTheNextRegistration() throws Exception {
        TestAuthenticator old = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, old, "t6", "mia", "dev-m", "00");
        JsonObject context = deregContext("mia", "dev-m");
        context.addProperty("authType", "00");
        context.addProperty("transType", Flow.TRANS_TYPE);
        // from "01" replaces the "00" that deregContext sets, which is what makes this a
        // server-side deregistration.
        context.addProperty("from", "01");
        assertEquals(1200, Flow.status(Flow.post(app, "/reg/delete", context, null)));
        // A server-side deregistration leaves the row at 3 (DISABLED) rather than 2.
        assertEquals("[3]", statuses("t_authenticators", "mia"));

        // The new registration on the same device answers with a Dereg request for the old key and
        // moves its row from 3 to 2; with the new active row, the sorted list reads "[1, 2]".
        JsonObject answer = Flow.register(app, new TestAuthenticator(UafFixture.AAID), "t6", "mia", "dev-m", "00");
        assertEquals(keyIds(old), deregistered(answer));
        assertEquals("[1, 2]", statuses("t_authenticators", "mia"));
    }

    /**
     * Holds only the fields common to both delete jobs; callers add authType and transType in the
     * shape their endpoint expects.
     */
    private static JsonObject deregContext(String user, String deviceId) {
        JsonObject context = new JsonObject();
        context.addProperty("transNo", "n-dereg");
        context.addProperty("userName", user);
        context.addProperty("rf1", "");
        context.addProperty("rf2", "");
        context.addProperty("appID", "t6");
        context.addProperty("deviceID", deviceId);
        context.addProperty("from", "00");
        return context;
    }

    /** AAID/KeyID pairs of the one DeregistrationRequest in the answer, checked to be an op Dereg. */
    private static Set<String> deregistered(JsonObject answer) {
        JsonArray requests = JsonParser.parseString(answer.get("uafRequest").getAsString()).getAsJsonArray();
        assertEquals(1, requests.size());
        JsonObject request = requests.get(0).getAsJsonObject();
        assertEquals("Dereg", request.getAsJsonObject("header").get("op").getAsString());
        assertEquals(UafFixture.appId("t6"), request.getAsJsonObject("header").get("appID").getAsString());
        Set<String> keys = new HashSet<>();
        // Each entry becomes "aaid/keyID" in a Set, so the comparison with keyIds ignores order,
        // as with the two keys revoked by /reg/deleteall.
        for (int i = 0; i < request.getAsJsonArray("authenticators").size(); i++) {
            JsonObject authenticator = request.getAsJsonArray("authenticators").get(i).getAsJsonObject();
            keys.add(authenticator.get("aaid").getAsString() + "/" + authenticator.get("keyID").getAsString());
        }
        return keys;
    }

    /**
     * Builds the same "aaid/base64 keyId" strings as deregistered, so the two sets compare equal
     * when the request names exactly these keys.
     */
    private static Set<String> keyIds(TestAuthenticator... authenticators) {
        Set<String> keys = new HashSet<>();
        for (TestAuthenticator authenticator : authenticators) {
            keys.add(authenticator.aaid + "/" + Convert.toBase64(authenticator.keyId));
        }
        return keys;
    }

    /**
     * Returns the user's statuses sorted ascending in bracket form: rows with 2 and 1 give "[1,
     * 2]", and a user with no rows gives "[]".
     */
    private static String statuses(String table, String user) throws Exception {
        StringBuilder statuses = new StringBuilder("[");
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT status FROM " + table + " WHERE user_name='"
                     + DigestUtils.sha1Hex(user) + "' ORDER BY status")) {
            while (rs.next()) {
                // The builder holds only "[" until the first value, so the separator goes in front
                // of every value but the first.
                statuses.append(statuses.length() > 1 ? ", " : "").append(rs.getInt(1));
            }
        }
        return statuses.append(']').toString();
    }
}
