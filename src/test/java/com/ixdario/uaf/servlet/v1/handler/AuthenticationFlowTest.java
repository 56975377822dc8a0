/*
 * Drives the authentication jobs end to end over HTTP. Each test first registers a fresh
 * TestAuthenticator through Flow.register, then posts /auth/receive and /auth/send with a context
 * from Flow.authContext. It then checks the status code, the returned request JSON, the
 * Redis-cached context or the stored sign counter. All tests share one WebApp and one tenant "t6",
 * set up once for fingerprint type "00" on trans type Flow.TRANS_TYPE. Each test uses its own user
 * name and device id, and the database queries filter on the hashed user name.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.Convert;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /auth/receive and /auth/send over HTTP for an authenticator registered through /reg/send. */
public class AuthenticationFlowTest {
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test below works on the same database and sees
        // registrations the earlier tests left behind.
        TestDatabase.reset(UafFixture.tenant("t6", Flow.TRANS_TYPE, "00"));
        app = new WebApp();
        UafFixture.trustFacets("t6");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void authReceiveNamesTheRegisteredKeyAndCachesTheContext() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, authenticator, "t6", "erin", "dev-e", "00");

        // authContext wraps the auth type in a one-element array, here ["00"], unlike the plain
        // string the registration context carries.
        JsonObject answer = Flow.authReceive(app, Flow.authContext("t6", "erin", "dev-e", "00"));
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        // uafRequest is a JSON string that holds an array of requests; the first one is the
        // authentication request.
        JsonObject request = JsonParser.parseString(answer.get("uafRequest").getAsString()).getAsJsonArray().get(0)
                .getAsJsonObject();
        assertEquals("Auth", request.getAsJsonObject("header").get("op").getAsString());
        assertEquals(UafFixture.appId("t6"), request.getAsJsonObject("header").get("appID").getAsString());
        // policy.accepted is an array of arrays; its first entry must name the AAID and key id
        // that the registration above stored.
        JsonObject accepted = request.getAsJsonObject("policy").getAsJsonArray("accepted").get(0).getAsJsonArray()
                .get(0).getAsJsonObject();
        assertEquals(UafFixture.AAID, accepted.getAsJsonArray("aaid").get(0).getAsString());
        // The server lists key ids as the base64 of the authenticator's raw key id, so
        // Convert.toBase64 gives the expected text.
        assertEquals(Convert.toBase64(authenticator.keyId), accepted.getAsJsonArray("keyIDs").get(0).getAsString());

        // The cache key joins the challenge and the SHA-1 hex of the user name, so an entry
        // belongs to exactly one issued challenge and one user.
        String cached = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get()
                .getRedisValue("uaf.auth.context." + request.get("challenge").getAsString() + "-"
                        + DigestUtils.sha1Hex("erin"));
        // The expected string pins field order and values: deviceID is cached as null here even
        // though the context sent "dev-e", and challenge is the empty client challenge
        // Flow.context sets.
        assertEquals("userName:erin,rf1:,rf2:,appID:t6,deviceID:null,transType:01,authType:00,challenge:", cached);
    }

    @Test
    public void authSendAcceptsTheRegisteredKeyAndStoresTheSignCounterThatMustGrow() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, authenticator, "t6", "frank", "dev-f", "00");
        JsonObject context = Flow.authContext("t6", "frank", "dev-f", "00");
        String request = Flow.authReceive(app, context).get("uafRequest").getAsString();

        // The same context object goes to both calls, so the fields /auth/send receives match
        // those cached by /auth/receive.
        JsonObject answer = Flow.authSend(app, context, authenticator.authenticate(request));
        assertEquals(answer.toString(), 1200, Flow.status(answer));
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT sign_counter FROM t_authenticators WHERE user_name='"
                     + DigestUtils.sha1Hex("frank") + "'")) {
            assertTrue(rs.next());
            // After one authentication the stored counter equals the one the authenticator put in
            // its assertion.
            assertEquals(authenticator.signCounter, rs.getInt(1));
        }

        // the stored counter again, as a cloned authenticator would send it
        authenticator.signCounter--;
        // A new /auth/receive gives a new challenge, so the counter is the only stale part of this
        // response, and the server must refuse it because the counter has not grown past the
        // stored value.
        answer = Flow.authSend(app, context,
                authenticator.authenticate(Flow.authReceive(app, context).get("uafRequest").getAsString()));
        assertEquals(answer.toString(), UAFErrorCode.PROTOCOL_INVALID_SIGN_COUNTER.getStatusCode(), Flow.status(answer));
    }

    /** Without the auth type list /auth/send takes the one cached by /auth/receive. */
    @Test
    public void authSendWithoutTheAuthTypeListTakesTheCachedOne() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, authenticator, "t6", "heidi", "dev-h", "00");
        JsonObject context = Flow.authContext("t6", "heidi", "dev-h", "00");
        // The request is fetched before authType is removed, so the context cached by
        // /auth/receive still holds auth type "00".
        String request = Flow.authReceive(app, context).get("uafRequest").getAsString();

        // With authType gone, /auth/send has only the cached list to go on; the 1200 shows that it
        // found and used it.
        context.remove("authType");
        JsonObject answer = Flow.authSend(app, context, authenticator.authenticate(request));
        assertEquals(answer.toString(), 1200, Flow.status(answer));
    }

    @Test
    public void authSendRefusesAWrongSignatureAndAnUnregisteredKey() throws Exception {
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        Flow.register(app, authenticator, "t6", "grace", "dev-g", "00");
        JsonObject context = Flow.authContext("t6", "grace", "dev-g", "00");

        // Takes another authenticator's signing key while keeping this one's registered key id, so
        // the key lookup succeeds and the signature does not verify.
        authenticator.signingKey = new TestAuthenticator(UafFixture.AAID).signingKey;
        JsonObject answer = Flow.authSend(app, context,
                authenticator.authenticate(Flow.authReceive(app, context).get("uafRequest").getAsString()));
        assertEquals(answer.toString(), UAFErrorCode.PROTOCOL_SIGNATURE_VALIDATION_FAILED.getStatusCode(),
                Flow.status(answer));

        // A brand-new authenticator carries a key id that was never registered for grace, so the
        // answer is not-found rather than a signature failure.
        answer = Flow.authSend(app, context, new TestAuthenticator(UafFixture.AAID)
                .authenticate(Flow.authReceive(app, context).get("uafRequest").getAsString()));
        assertEquals(answer.toString(), UAFErrorCode.BIZ_AUTHENTICATOR_NOT_FOUND.getStatusCode(), Flow.status(answer));
    }
}
