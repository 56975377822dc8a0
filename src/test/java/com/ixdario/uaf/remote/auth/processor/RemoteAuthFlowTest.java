/*
 * Drives remote face print, ID and OOB authentication end to end against one WebApp over a reset
 * test database, checking the HTTP answers, database rows and Redis keys. Class setup seeds tenant
 * t8 with a policy and a metadata row per auth type and gives both plugins a nonce.ttl argument
 * before the app starts. Each flow posts a receive call and takes the first request from its
 * uafRequest with firstRequest. It then builds the client answer with response and ext and posts
 * it to the matching send path through send. The QR checks read the returned PNG bytes through
 * ImageIO.
 */
package com.ixdario.uaf.remote.auth.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.service.challengestore.UAFChallengeStoreServiceProvider;
import com.ixdario.uaf.remote.plugin.UasServiceProvider;
import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.util.Convert;
import com.ixdario.util.ZXingCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The remote authentication jobs over HTTP: face print ("10", AAID 004A#01B0) and ID authentication
 * ("12", AAID 004A#01B2) through the plugin stand-ins, which take their config from
 * t_service_plugin and t_plugin_argument, and OOB login ("14"). A remote client answers with the
 * request's header, the final challenge params and its extension data; the server keeps no key
 * for it.
 */
public class RemoteAuthFlowTest {
    /**
     * A bare run of JSON members rather than an object, so callers wrap it in braces and append
     * authType, opType or devices after it; rf1 and rf2 are sent as empty strings.
     */
    private static final String USER = "\"transNo\":\"n1\",\"userName\":\"alice\",\"rf1\":\"\",\"rf2\":\"\",\"appID\":\"t8\","
            + "\"transType\":\"01\"";
    /**
     * A single "devices" member, meant to be spliced after USER inside the same braces.
     */
    private static final String DEVICE = "\"devices\":{\"deviceID\":\"dev-1\",\"deviceName\":\"Pixel\","
            + "\"deviceType\":\"google\",\"osType\":\"android\",\"osVersion\":\"14\"}";
    /**
     * Shared by every test in the class; created in start and closed in stop.
     */
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // The last argument of each policy call matches the first argument of the metadata call
        // for the same AAID, and the first two elements of each returned array are passed to
        // reset.
        String[] face = UafFixture.policy("t8", "10", "01", "m10");
        String[] id = UafFixture.policy("t8", "12", "01", "m12");
        String[] oob = UafFixture.policy("t8", "14", "01", "m14");
        // Sets uaf.plugin.persistent to true; the first test then expects a t_plugin_data row for
        // its registration. t_service_plugin binds sp10 and sp12 to the face and ID AAIDs, and
        // each gets nonce.ttl 300.
        TestDatabase.reset(
                "UPDATE t_uas_config SET config_value='true' WHERE config_ename='uaf.plugin.persistent'",
                "INSERT INTO t_tenant_config VALUES ('t8','uaf.application.id','" + UafFixture.appId("t8") + "')",
                UafFixture.metadata("m10", "004A#01B0", UafFixture.SPEC), face[0], face[1],
                UafFixture.metadata("m12", "004A#01B2", UafFixture.SPEC), id[0], id[1],
                UafFixture.metadata("m14", "004A#01B4", UafFixture.SPEC), oob[0], oob[1],
                "INSERT INTO t_service_plugin VALUES ('sp10','004A#01B0'),('sp12','004A#01B2')",
                "INSERT INTO t_plugin_argument VALUES ('sp10','nonce.ttl','300'),('sp12','nonce.ttl','300')");
        // Created only after the reset, so startup runs over the seeded rows.
        app = new WebApp();
        // Runs once the app exists; response puts UafFixture.FACET into every fcParams.
        UafFixture.trustFacets("t8");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void remoteAuthenticatorRegistersAuthenticatesAndUnregisters() throws Exception {
        // Registration wraps the context in a "context" member and sends authType as a single
        // string with opType "00"; authentication below sends authType as an array instead.
        JsonObject regRequest = firstRequest(post("/reg/receive",
                "{\"context\":{" + USER + ",\"authType\":\"10\",\"opType\":\"00\"," + DEVICE + "}}"));
        // The first extension of the first accepted criteria must be the plugin's nonce; it is
        // echoed back unchanged ahead of the face print extension.
        JsonObject nonce = criteria(regRequest).getAsJsonArray("exts").get(0).getAsJsonObject();
        assertEquals("nonce", nonce.get("id").getAsString());

        // send takes the context without its wrapper and wraps it itself, and the answer carries
        // its authenticator under "registration".
        JsonObject registered = send("/reg/send", "{" + USER + ",\"authType\":\"10\",\"opType\":\"00\"," + DEVICE + "}",
                response(regRequest, "registration", "004A#01B0", nonce, ext("faceprint", "face-template")));
        assertEquals(registered.toString(), 1200, registered.get("statusCode").getAsInt());
        // The query has no join column, so it pairs each matching authenticator with each
        // oper_type 2 plugin row, and only the first pair is read.
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT a.aaid, a.status, p.aaid, p.auth_type, p.data1, "
                     + "p.data2 FROM t_authenticators a, t_plugin_data p WHERE a.auth_type='10' AND p.oper_type=2")) {
            assertTrue(rs.next());
            assertEquals("004A#01B0", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals("004A#01B0", rs.getString(3));
            assertEquals("10", rs.getString(4));
            // data1 must equal the template's UTF-8 bytes in Convert.toBase64String form, while
            // data2 must stay null.
            assertEquals(Convert.toBase64String("face-template".getBytes(StandardCharsets.UTF_8)), rs.getString(5));
            assertNull("the nonce is not persistent", rs.getString(6));
        }

        String authContext = "{" + USER + ",\"authType\":[\"10\"]," + DEVICE + "}";
        // A request is fetched for each attempt; the second attempt at 112 asks for a new one
        // instead of reusing this one.
        JsonObject authRequest = firstRequest(post("/auth/receive", "{\"context\":" + authContext + "}"));
        JsonObject wrong = send("/auth/send", authContext, response(authRequest, "authentication", "004A#01B0",
                criteria(authRequest).getAsJsonArray("exts").get(0).getAsJsonObject(), ext("faceprint", "someone-else")));
        // Only the plugin's description is checked for the mismatched face data, not its
        // statusCode.
        assertEquals("faceprint: authentication data does not match the registration", wrong.get("description").getAsString());

        authRequest = firstRequest(post("/auth/receive", "{\"context\":" + authContext + "}"));
        JsonObject authenticated = send("/auth/send", authContext, response(authRequest, "authentication", "004A#01B0",
                criteria(authRequest).getAsJsonArray("exts").get(0).getAsJsonObject(), ext("faceprint", "face-template")));
        assertEquals(authenticated.toString(), 1200, authenticated.get("statusCode").getAsInt());

        // The plugin's Redis key ends in a double SHA-1: sha1Hex("alice") is followed by
        // "_t8_10_01", which is the appID, authType and transType of USER, and the result is
        // hashed again.
        String pluginUser = DigestUtils.sha1Hex(DigestUtils.sha1Hex("alice") + "_t8_10_01");
        try (Jedis jedis = TestDatabase.redis()) {
            // The key must exist after authentication so that its removal at 122 is shown to come
            // from the delete.
            assertNotNull(jedis.get("uas.plugin.faceprint.data." + pluginUser));
            // The delete context names the device by a top-level deviceID rather than a devices
            // object.
            JsonObject deleted = post("/reg/delete", "{\"context\":{" + USER + ",\"authType\":\"10\",\"deviceID\":\"dev-1\"}}");
            assertEquals(deleted.toString(), 1200, deleted.get("statusCode").getAsInt());
            assertNull(jedis.get("uas.plugin.faceprint.data." + pluginUser));
        }
    }

    /** A challenge store failure reaches the plugin as its PluginException, not as a stored or absent value. */
    @Test
    public void challengeStoreFailureReachesThePlugin() throws Exception {
        // The provider comes from the processor injector, and its private mChallengeStoreService
        // field is replaced through reflection.
        UAFChallengeStoreServiceProvider stores = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class);
        Field field = UAFChallengeStoreServiceProvider.class.getDeclaredField("mChallengeStoreService");
        field.setAccessible(true);
        // The real store is kept and put back in finally, so the failing proxy does not remain in
        // place once this test ends.
        Object store = stores.get();
        // Every method called on the proxy throws ChallengeStoreException.
        field.set(stores, Proxy.newProxyInstance(ChallengeStore.class.getClassLoader(), new Class<?>[] {ChallengeStore.class},
                (proxy, method, args) -> {
                    throw new ChallengeStoreException("Unable to connect to Redis server");
                }));
        try {
            // A new UasServiceProvider is built directly, and each of its four Redis operations
            // must raise PluginException.
            UasServiceProvider provider = new UasServiceProvider();
            assertThrows(PluginException.class, () -> provider.getRedisValue("k"));
            assertThrows(PluginException.class, () -> provider.setRedisValue("k", 60, "v"));
            assertThrows(PluginException.class, () -> provider.setrangeRedisValue("k", "v"));
            assertThrows(PluginException.class, () -> provider.deleteRedisValue("k"));
        } finally {
            field.set(stores, store);
        }
    }

    @Test
    public void idAuthRequestCarriesThePluginNonceAndTheFinishAsksThePlugin() throws Exception {
        // This context has no devices member and sends authType as a plain string.
        String context = "{\"transNo\":\"i1\",\"userName\":\"bob\",\"appID\":\"t8\",\"authType\":\"12\",\"transType\":\"01\"}";
        JsonObject request = firstRequest(post("/idauth/receive", "{\"context\":" + context + "}"));
        assertEquals("004A#01B2", criteria(request).getAsJsonArray("aaid").get(0).getAsString());
        // The first answer carries only the idinfo extension and no nonce, so the finish is
        // refused with the plugin's description.
        JsonObject refused = send("/idauth/send", context, response(request, "authentication", "004A#01B2",
                ext("idinfo", "id-card")));
        assertEquals("idauth: a nonce and authentication data are required", refused.get("description").getAsString());

        request = firstRequest(post("/idauth/receive", "{\"context\":" + context + "}"));
        // The second answer echoes the new request's nonce first, then idinfo.
        JsonObject finished = send("/idauth/send", context, response(request, "authentication", "004A#01B2",
                criteria(request).getAsJsonArray("exts").get(0).getAsJsonObject(), ext("idinfo", "id-card")));
        assertEquals(finished.toString(), 1200, finished.get("statusCode").getAsInt());
    }

    /**
     * /oob/generate issues a token and its QR code, /oob/receive answers the authentication
     * requests and marks it scanned, /oob/send finishes it as APP_AUTH, and /oob/status reports
     * each step and forgets the token once it is final.
     */
    @Test
    public void oobTokenIsGeneratedScannedAndAuthenticated() throws Exception {
        // The generate call carries scanData and isGen true, and no user or device.
        JsonObject generated = post("/oob/generate", "{\"context\":{\"scanData\":\"login at desk 4\",\"isGen\":true}}");
        assertEquals(generated.toString(), 1200, generated.get("statusCode").getAsInt());
        String token = generated.getAsJsonObject("uafRequest").get("authToken").getAsString();
        String qrcode = generated.getAsJsonObject("uafRequest").get("qrcode").getAsString();
        // The QR image, once Base64-decoded and read, must spell out exactly the token.
        assertEquals(token, decodeQrCode(Base64.getDecoder().decode(qrcode)));
        // Status 0 is expected right after generation.
        assertOobStatus(token, 0);

        // The context pairs the token with authData "pc-1" and a devices object that holds only a
        // deviceID.
        String context = "{" + USER + ",\"authType\":[\"14\"],\"authToken\":\"" + token + "\",\"authData\":\"pc-1\","
                + "\"devices\":{\"deviceID\":\"dev-1\"}}";
        JsonObject received = post("/oob/receive", "{\"context\":" + context + "}");
        assertEquals(received.toString(), 1200, received.get("statusCode").getAsInt());
        // Here uafRequest is an object keyed by auth type, and its "14" value is the JSON string
        // of a request array, unlike firstRequest, where uafRequest itself is that string.
        JsonObject request = JsonParser.parseString(received.getAsJsonObject("uafRequest").get("14").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("004A#01B4", criteria(request).getAsJsonArray("aaid").get(0).getAsString());
        // After receive the status becomes 1, and the info echoes the receive's authData and the
        // generate call's scanData.
        JsonObject scanned = assertOobStatus(token, 1);
        assertEquals("pc-1", scanned.get("authData").getAsString());
        assertEquals("login at desk 4", scanned.get("scanData").getAsString());

        // The OOB answer carries no extensions.
        JsonObject sent = send("/oob/send", context, response(request, "authentication", "004A#01B4"));
        assertEquals(sent.toString(), 1200, sent.get("statusCode").getAsInt());
        // At status 2 authData holds the user name "alice", no longer "pc-1".
        assertEquals("alice", assertOobStatus(token, 2).get("authData").getAsString());
        // After the final status has been read, the next query for the same token answers 3035
        // instead of 1200.
        assertEquals(3035, post("/oob/status", oobStatusRequest(token)).get("statusCode").getAsInt());
    }

    /** The 200px code of a token with a caption sits centred above the caption on the 400px-wide image. */
    @Test
    public void captionedQrCodeIsCentred() throws Exception {
        // Bits 24 to 31 of each ARGB pixel are its alpha. On row 100, alpha is 0 at x 99, 255 at x
        // 100 and x 299, and 0 at x 300, so the code spans columns 100 to 299: 200 pixels with
        // (400 - 200) / 2 = 100 on each side.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(ZXingCode.encodeLogoQrCode(null, "token", "desk 4")));
        assertArrayEquals(new int[] {0, 255, 255, 0}, new int[] {image.getRGB(99, 100) >>> 24,
                image.getRGB(100, 100) >>> 24, image.getRGB(299, 100) >>> 24, image.getRGB(300, 100) >>> 24});
    }

    /** The client's answer: the request header, the final challenge params and the extensions. */
    private static String response(JsonObject request, String member, String aaid, JsonObject... extensions)
            throws Exception {
        // The answer is a one-element JSON array returned as a string. fcParams is the Base64 of a
        // JSON object holding the request header's appID, the request's challenge and the fixture
        // facet. The authenticator entry goes under the given member name, with the extensions in
        // argument order.
        JsonObject response = new JsonObject();
        response.add("header", request.get("header"));
        JsonObject fcParams = new JsonObject();
        fcParams.add("appID", request.getAsJsonObject("header").get("appID"));
        fcParams.add("challenge", request.get("challenge"));
        fcParams.addProperty("facetID", UafFixture.FACET);
        response.addProperty("fcParams", Convert.toBase64(fcParams.toString().getBytes(StandardCharsets.UTF_8)));
        JsonObject authenticator = new JsonObject();
        authenticator.addProperty("aaid", aaid);
        JsonArray exts = new JsonArray();
        for (JsonObject extension : extensions) {
            exts.add(extension);
        }
        authenticator.add("exts", exts);
        response.add(member, authenticator);
        JsonArray list = new JsonArray();
        list.add(response);
        return list.toString();
    }

    private static JsonObject ext(String id, String data) throws Exception {
        JsonObject ext = new JsonObject();
        ext.addProperty("id", id);
        // data is the Base64 of the string's UTF-8 bytes.
        ext.addProperty("data", Convert.toBase64(data.getBytes(StandardCharsets.UTF_8)));
        return ext;
    }

    /**
     * The context is parsed so it nests as JSON, while uafResponse stays a string member.
     */
    private static JsonObject send(String path, String context, String uafResponse) throws Exception {
        JsonObject payload = new JsonObject();
        payload.add("context", JsonParser.parseString(context));
        payload.addProperty("uafResponse", uafResponse);
        return post(path, payload.toString());
    }

    /**
     * Requires status 1200 and the expected status value, then returns the uafRequest info so
     * callers can check authData and scanData.
     */
    private static JsonObject assertOobStatus(String token, int expected) throws Exception {
        JsonObject answer = post("/oob/status", oobStatusRequest(token));
        assertEquals(answer.toString(), 1200, answer.get("statusCode").getAsInt());
        JsonObject info = answer.getAsJsonObject("uafRequest");
        assertEquals(expected, info.get("status").getAsInt());
        return info;
    }

    private static String oobStatusRequest(String token) {
        // The token is concatenated into the JSON without escaping, with a fixed transNo.
        return "{\"context\":{\"transNo\":\"s\",\"authToken\":\"" + token + "\"}}";
    }

    /**
     * The ARGB pixels feed a luminance source that is binarized with HybridBinarizer and read by
     * QRCodeReader, which throws if it finds no code.
     */
    private static String decodeQrCode(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static JsonObject firstRequest(JsonObject answer) {
        // The whole answer is the failure message; uafRequest must be a string that holds a JSON
        // array of requests, and only the first one is used.
        assertEquals(answer.toString(), 1200, answer.get("statusCode").getAsInt());
        return JsonParser.parseString(answer.get("uafRequest").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static JsonObject criteria(JsonObject request) {
        // policy.accepted is an array of arrays, and this takes the first criteria of the first
        // set.
        return request.getAsJsonObject("policy").getAsJsonArray("accepted").get(0).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static JsonObject post(String path, String body) throws Exception {
        String answer = app.post(path, body);
        // Any body not starting with "{" fails here with the raw text as the message, before JSON
        // parsing.
        assertTrue(answer, answer.startsWith("{"));
        return JsonParser.parseString(answer).getAsJsonObject();
    }
}
