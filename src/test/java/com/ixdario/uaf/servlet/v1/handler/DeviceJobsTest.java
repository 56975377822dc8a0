/*
 * Tests the device and registration-status query jobs against fixed rows inserted once in start,
 * not against registrations made through the flow. post wraps a raw context string as
 * {"context":...}, and each test reads statusCode and the job's own fields. Tenant t7 has one
 * policy, auth type "00" for trans type "01", linked to metadata m1. alice has two devices: dev-1,
 * active on trans 01, and dev-2, deleted. She has four authenticators: k1 active on dev-1 (00/01),
 * k2 deleted on dev-1 (00/02), k3 active on dev-9 (00/02) and k4 active on dev-9 (10/01).
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.WebApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /device/support, /v2/device/support, /device/list, /reg/status and /user/info over HTTP, against
 * one tenant "t7" with a fingerprint policy for trans type 01 and user "alice" (stored under her
 * identity, the SHA-1 hex of the user name) with one active and one deleted authenticator and device.
 */
public class DeviceJobsTest {
    /**
     * Used as user_name in every fixture row, so each job must hash the "alice" it receives to
     * find them.
     */
    private static final String ALICE = "522b276a356bdf39013dfabea2cd43e141ecc9e8";
    /**
     * Authenticator metadata JSON stored in the m1 metadata row.
     */
    private static final String SPEC = "{\"authenticationAlgorithm\":1,\"publicKeyAlgAndEncoding\":256,"
            + "\"assertionScheme\":\"UAFV1TLV\",\"authenticatorVersion\":1,\"attestationTypes\":[15880]}";
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // The rows are inserted once, before the app starts, and no test here changes them, so
        // each test can rely on the exact set described above.
        TestDatabase.reset(
                "INSERT INTO t_tenant_config VALUES ('t7','uaf.application.id','https://t7.example/facets')",
                "INSERT INTO t_auth_metadata VALUES ('m1','004A#0001','Test fingerprint','1','" + SPEC + "',1,'00')",
                "INSERT INTO t_policy VALUES ('p1','t7','00','01')",
                "INSERT INTO t_policy_auth VALUES ('p1','m1')",
                "INSERT INTO t_devices (dev_id,user_name,tenant_id,auth_type,trans_type,device_id,device_name,device_type,"
                        + "status,createts,updatets) VALUES ('d1','" + ALICE + "','t7','00','01','dev-1','Pixel & Co','google',1,NOW(),NOW()),"
                        + "('d2','" + ALICE + "','t7','00','02','dev-2','Old','google',2,NOW(),NOW())",
                "INSERT INTO t_authenticators (auth_id,user_name,tenant_id,metadata_id,aaid,keyid,device_id,auth_type,"
                        + "trans_type,status,createts,updatets) VALUES "
                        + "('a1','" + ALICE + "','t7','m1','004A#0001','k1','dev-1','00','01',1,NOW(),NOW()),"
                        + "('a2','" + ALICE + "','t7','m1','004A#0001','k2','dev-1','00','02',2,NOW(),NOW()),"
                        + "('a3','" + ALICE + "','t7','m1','004A#0001','k3','dev-9','00','02',1,NOW(),NOW()),"
                        + "('a4','" + ALICE + "','t7','m1','004A#0001','k4','dev-9','10','01',1,NOW(),NOW())");
        app = new WebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * v1: one serialized request list per auth type with a policy; a type without one is left out,
     * and an unknown type refuses the whole request. v2: one entry per auth and trans type pair.
     */
    @Test
    public void deviceSupportAnswersTheTenantPolicies() throws Exception {
        // Asks for types "00" and "01"; only "00" has a policy, so one request list comes back and
        // "01" is left out.
        JsonObject v1 = post("/device/support",
                "{\"transNo\":\"n1\",\"appID\":\"t7\",\"authType\":[\"00\",\"01\"]}");
        assertEquals(v1.toString(), 1200, v1.get("statusCode").getAsInt());
        JsonArray requests = v1.getAsJsonArray("uafRequest");
        assertEquals(1, requests.size());
        // Each entry of uafRequest is itself a serialized request array, parsed again to reach the
        // header and policy.
        JsonObject request = JsonParser.parseString(requests.get(0).getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("https://t7.example/facets", request.getAsJsonObject("header").get("appID").getAsString());
        assertEquals("004A#0001", request.getAsJsonObject("policy").getAsJsonArray("accepted").get(0).getAsJsonArray()
                .get(0).getAsJsonObject().getAsJsonArray("aaid").get(0).getAsString());
        // Adding the unknown type "99" turns the whole answer into status 3033 rather than just
        // dropping that type.
        assertEquals(3033, post("/device/support", "{\"transNo\":\"n1\",\"appID\":\"t7\",\"authType\":[\"00\",\"99\"]}")
                .get("statusCode").getAsInt());

        // v2 pairs "00" with trans types 01 and 02 in the order given; only 01 has a policy, so
        // the second pair's list is the serialized empty array "[]".
        JsonObject v2 = post("/v2/device/support", "{\"transNo\":\"n2\",\"appID\":\"t7\",\"authType\":[\"00\"],"
                + "\"transType\":[\"01\",\"02\"],\"devices\":{\"deviceID\":\"dev-1\",\"deviceType\":\"google\"}}");
        assertEquals(v2.toString(), 1200, v2.get("statusCode").getAsInt());
        JsonArray pairs = v2.getAsJsonArray("uafRequest");
        assertEquals(2, pairs.size());
        assertEquals("01", pairs.get(0).getAsJsonObject().get("transType").getAsString());
        assertTrue(pairs.get(0).getAsJsonObject().getAsJsonArray("uafRequest").get(0).getAsString().contains("004A#0001"));
        assertEquals("02", pairs.get(1).getAsJsonObject().get("transType").getAsString());
        assertEquals("[]", pairs.get(1).getAsJsonObject().getAsJsonArray("uafRequest").get(0).getAsString());
    }

    @Test
    public void deviceListHoldsTheActiveDevicesOfTheUser() throws Exception {
        JsonObject answer = post("/device/list",
                "{\"transNo\":\"n3\",\"appID\":\"t7\",\"userName\":\"alice\",\"rf1\":\"\",\"rf2\":\"\"}");
        assertEquals(answer.toString(), 1200, answer.get("statusCode").getAsInt());
        JsonArray devices = answer.getAsJsonArray("devices");
        // Only dev-1 comes back: dev-2 has status 2.
        assertEquals(1, devices.size());
        assertEquals("dev-1", devices.get(0).getAsJsonObject().get("deviceID").getAsString());
        // stored text comes back escaped once for HTML
        assertEquals("Pixel &amp; Co", devices.get(0).getAsJsonObject().get("deviceName").getAsString());
    }

    /**
     * Rows are auth types, columns trans types; "1" where an active authenticator is registered on
     * this device, or a remote face/voice one on any device.
     */
    @Test
    public void regStatusMarksTheRegisteredPairs() throws Exception {
        // Worked through the fixture: row "00" gives 1 for trans 01 (k1, active on dev-1) and 0
        // for 02 (k2 is deleted, and k3 is on dev-9). Row "10" gives 1 for 01 through k4 on dev-9,
        // the remote case. Row "01" has no keys at all.
        JsonObject answer = post("/reg/status", "{\"transNo\":\"n4\",\"appID\":\"t7\",\"userName\":\"alice\","
                + "\"devices\":{\"deviceID\":\"dev-1\"},\"authType\":[\"00\",\"10\",\"01\"],\"transType\":[\"01\",\"02\"]}");
        assertEquals(answer.toString(), 1200, answer.get("statusCode").getAsInt());
        assertEquals("[[\"1\",\"0\"],[\"1\",\"0\"],[\"0\",\"0\"]]", answer.getAsJsonArray("regStatus").toString());
    }

    @Test
    public void userInfoListsTheActiveAuthenticatorsWithTheApplicationId() throws Exception {
        JsonObject answer = post("/user/info", "{\"transNo\":\"n5\",\"appID\":\"t7\",\"userName\":\"alice\","
                + "\"deviceID\":\"dev-1\",\"authType\":[\"00\"],\"transType\":[\"01\",\"02\"]}");
        assertEquals(answer.toString(), 1200, answer.get("statusCode").getAsInt());
        // k3 is active with an asked type pair but sits on dev-9 while the context names dev-1,
        // and k2 is deleted; only k1 comes back.
        JsonArray beans = answer.getAsJsonArray("uafRequest");
        assertEquals(1, beans.size());
        JsonObject bean = beans.get(0).getAsJsonObject();
        assertEquals("k1", bean.get("keyid").getAsString());
        assertEquals("https://t7.example/facets", bean.get("appId").getAsString());
    }

    /** A blank or missing mandatory field is a 1401 naming it, on each of the four handlers that read a user. */
    @Test
    public void aMissingMandatoryFieldIsUnacceptableContent() throws Exception {
        // Each case gives the path, the context and the field the description must name. The third
        // case leaves authType out entirely and the last sends it as an empty array, so missing
        // and empty both count.
        String[][] cases = {
                {"/device/list", "{\"transNo\":\"n\",\"appID\":\"t7\",\"userName\":\"\"}", "userName"},
                {"/reg/status", "{\"transNo\":\"n\",\"appID\":\"t7\",\"userName\":\"\",\"devices\":{\"deviceID\":\"dev-1\"},"
                        + "\"authType\":[\"00\"],\"transType\":[\"01\"]}", "userName"},
                {"/reg/status", "{\"transNo\":\"n\",\"appID\":\"t7\",\"userName\":\"alice\",\"devices\":{\"deviceID\":\"dev-1\"},"
                        + "\"transType\":[\"01\"]}", "authType"},
                {"/user/info", "{\"transNo\":\"n\",\"appID\":\"t7\",\"userName\":\"\",\"deviceID\":\"dev-1\","
                        + "\"authType\":[\"00\"],\"transType\":[\"01\"]}", "userName"},
                {"/device/support", "{\"transNo\":\"n\",\"appID\":\"t7\",\"authType\":[]}", "authType"},
        };
        for (String[] c : cases) {
            JsonObject answer = post(c[0], c[1]);
            // The path leads the assertion message so that a failure shows which case broke.
            assertEquals(c[0] + " " + answer, 1401, answer.get("statusCode").getAsInt());
            assertEquals(c[0], "Parameter- " + c[2] + " is EMPTY", answer.get("description").getAsString());
        }
    }

    /**
     * Every job expects its input under a top-level "context" key.
     */
    private static JsonObject post(String path, String context) throws Exception {
        return JsonParser.parseString(app.post(path, "{\"context\":" + context + "}")).getAsJsonObject();
    }
}
