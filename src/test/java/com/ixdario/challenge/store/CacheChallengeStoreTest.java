/*
 * The web app runs against a fresh database whose config names CacheChallengeStore as the
 * challenge store. The tests check that store in two ways: through full UAF registration and
 * authentication over HTTP, and directly through its replay check, white list, Redis-like string,
 * hash and set calls, and lock. One WebApp and one store instance are set up once for the class
 * and shared by every test, so keys written by one test stay visible to the others in the same
 * run.
 */
package com.ixdario.challenge.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeData;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;

/** The in-process store chosen by configuration, as the running web app uses it. */
public class CacheChallengeStoreTest {
    private static WebApp app;
    private static ChallengeStore store;

    @BeforeClass
    public static void start() throws Exception {
        // The config row and the white-list row must exist before WebApp starts, because startup
        // reads the store class name and copies t_white_list into the store. Tenant t9 matches the
        // appID that context() sends.
        TestDatabase.reset(concat(UafFixture.tenant("t9", "01", "00"),
                "UPDATE t_uas_config SET config_value='" + CacheChallengeStore.class.getName()
                        + "' WHERE config_ename='uaf.challenge.store.class.name'",
                "INSERT INTO t_white_list (wl_id, visit_address, tenant_id) VALUES ('w1', '10.0.0.7', 't9')"));
        app = new WebApp();
        // The store is fetched from the processor injector's provider instead of being
        // constructed, so the test holds the same instance the running app uses. The assertEquals
        // below proves that the config row took effect.
        store = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        assertEquals(CacheChallengeStore.class, store.getClass());
        // This runs only after the app is up, for t9, the appID every request context carries.
        UafFixture.trustFacets("t9");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void registersAndAuthenticatesThroughTheWebApp() throws Exception {
        // One authenticator serves both flows, so the key registered through /reg/send is the same
        // key that signs for /auth/send.
        TestAuthenticator authenticator = new TestAuthenticator(UafFixture.AAID);
        JsonObject receive = post("/reg/receive", regContext(), null);
        // The whole response body is the assertion message, so a failing step shows the server's
        // statusCode and description.
        assertEquals(receive.toString(), 1200, receive.get("statusCode").getAsInt());
        JsonObject send = post("/reg/send", regContext(),
                authenticator.register(receive.get("uafRequest").getAsString()));
        assertEquals(send.toString(), 1200, send.get("statusCode").getAsInt());

        // Authentication reuses the same userName, appID and device as the registration above.
        receive = post("/auth/receive", authContext(), null);
        assertEquals(receive.toString(), 1200, receive.get("statusCode").getAsInt());
        send = post("/auth/send", authContext(), authenticator.authenticate(receive.get("uafRequest").getAsString()));
        assertEquals(send.toString(), 1200, send.get("statusCode").getAsInt());
    }

    @Test
    public void refusesAReplayedChallengeAndServesTheWhiteList() throws Exception {
        // The first put records these challenge bytes as seen, so the second put of the same bytes
        // must fail.
        store.put(new UAFChallengeData(new byte[] {1, 2, 3}, 1000L));
        try {
            store.put(new UAFChallengeData(new byte[] {1, 2, 3}, 1000L));
            fail("replayed challenge accepted");
        } catch (ChallengeStoreException e) {
            // ProtocolProcessorBase recognises a replay by this cause message
            assertEquals("Possible Replay Attack", e.getCause().getMessage());
        }

        // the provider copied t_white_list into the store at startup
        List<WhiteList> whiteList = store.getWhiteList("uaf.whiteList");
        // Exactly one entry is expected: the single row inserted in start().
        assertEquals(1, whiteList.size());
        assertEquals("10.0.0.7", whiteList.get(0).getVisitAddress());
        // The row's tenant_id comes back as appID.
        assertEquals("t9", whiteList.get(0).getAppID());
    }

    @Test
    public void servesStringsHashesAndSetsLikeRedis() throws Exception {
        // ServerConfig writes with putString and reads with getRedisValue
        store.putString("uaf.k", "v");
        assertEquals("v", store.getRedisValue("uaf.k"));
        store.deleteRedisValue("uaf.k");
        assertNull(store.getvalue("uaf.k"));

        Map<String, String> spec = new HashMap<String, String>();
        spec.put("json_data", "{}");
        spec.put("status", "1");
        store.putvalue("uaf.spec", spec);
        // One value is returned per requested field, in the order requested, and the missing field
        // "aaid" yields null.
        assertEquals(Arrays.asList("1", null, "{}"), store.getvalue("uaf.spec", "status", "aaid", "json_data"));
        // A key that does not exist still gives one null per requested field, not an empty list.
        assertEquals(Collections.singletonList(null), store.getvalue("uaf.absent", "status"));

        assertTrue(store.smembers("uaf.cache.vendor.allow.t1").isEmpty());
        // The duplicate "a" is stored once, as with Redis SADD.
        store.sadd("uaf.cache.vendor.allow.t1", "a", "b", "a");
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), store.smembers("uaf.cache.vendor.allow.t1"));
    }

    @Test
    public void distributedLockHonoursOwnerAndMillisecondExpiry() throws Exception {
        assertTrue(store.tryGetDistributedLock("uaf.lock", "r1", 60000));
        // While r1 holds the lock, r2 can neither acquire it nor release it. Only the owner's
        // release succeeds.
        assertFalse(store.tryGetDistributedLock("uaf.lock", "r2", 60000));
        assertFalse(store.releaseDistributedLock("uaf.lock", "r2"));
        assertTrue(store.releaseDistributedLock("uaf.lock", "r1"));

        // The expiry is in milliseconds: the 50 ms lock is gone after the 100 ms sleep, so r3 gets
        // it without any release.
        assertTrue(store.tryGetDistributedLock("uaf.lock", "r2", 50));
        Thread.sleep(100);
        assertTrue(store.tryGetDistributedLock("uaf.lock", "r3", 60000));
    }

    private static JsonObject context() {
        JsonObject context = new JsonObject();
        // A fresh transNo on every call keeps each request distinct.
        context.addProperty("transNo", "n-" + System.nanoTime());
        context.addProperty("userName", "erin");
        context.addProperty("rf1", "");
        context.addProperty("rf2", "");
        context.addProperty("appID", "t9");
        context.addProperty("transType", "01");
        context.addProperty("challenge", "");
        JsonObject devices = new JsonObject();
        devices.addProperty("deviceID", "dev-e");
        devices.addProperty("deviceName", "Pixel");
        devices.addProperty("deviceType", "google");
        devices.addProperty("osType", "android");
        devices.addProperty("osVersion", "13");
        context.add("devices", devices);
        return context;
    }

    private static JsonObject regContext() {
        JsonObject context = context();
        // The registration context sends authType as a plain string, while authContext sends it as
        // an array.
        context.addProperty("authType", "00");
        context.addProperty("opType", "00");
        return context;
    }

    private static JsonObject authContext() {
        JsonObject context = context();
        context.addProperty("deviceID", "dev-e");
        JsonArray authTypes = new JsonArray();
        authTypes.add("00");
        context.add("authType", authTypes);
        return context;
    }

    private static JsonObject post(String path, JsonObject context, String uafResponse) throws Exception {
        JsonObject body = new JsonObject();
        body.add("context", context);
        // For the receive steps, uafResponse is left out of the body entirely instead of being
        // sent as null.
        if (uafResponse != null) {
            body.addProperty("uafResponse", uafResponse);
        }
        return JsonParser.parseString(app.post(path, body.toString())).getAsJsonObject();
    }

    /**
     * The extra statements are appended after the fixture's, so the config update and the
     * white-list insert run after the tenant rows exist.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
