/*
 * Seeds the white list, vendor allow list, model forbid list and device ID forbid list for tenant
 * t7, then checks the statusCode of /v2/device/support per tenant and per device field. post
 * builds the whole context around a raw devices JSON fragment, and status keeps only the
 * statusCode.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.WebApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The white list (uaf.whitelist.switch on) and the tenant's device lists, over HTTP on
 * /v2/device/support. The test client calls from 127.0.0.1: listed for tenant "t7", not for "t7b".
 */
public class AccessListTest {
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.reset(
                "UPDATE t_uas_config SET config_value='true' WHERE config_ename='uaf.whitelist.switch'",
                "INSERT INTO t_white_list VALUES ('w1','127.0.0.1','t7'),('w2','10.0.0.9','t7b')",
                "INSERT INTO t_vendor VALUES ('v1','google')",
                "INSERT INTO t_vendor_allow VALUES ('v1','t7')",
                "INSERT INTO t_equipment VALUES ('e1','BadPhone')",
                "INSERT INTO t_equipment_forbid VALUES ('e1','t7')",
                "INSERT INTO t_device_forbid VALUES ('t7','stolen-1')");
        app = new WebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    @Test
    public void onlyAnAddressListedForTheAppPasses() throws Exception {
        assertEquals(1200, status("t7", "{\"deviceID\":\"dev-1\"}"));
        JsonObject refused = post("t7b", "{\"deviceID\":\"dev-1\"}");
        // A caller not listed for the tenant gets 1403 with this description, while the same
        // devices under t7 pass.
        assertEquals(1403, refused.get("statusCode").getAsInt());
        assertEquals("The access is denied by FIDO Server", refused.get("description").getAsString());
    }

    /** The first request loads the three lists from the database into Redis; the others read them there. */
    @Test
    public void aDeviceOutsideTheTenantListsIsRefused() throws Exception {
        // A device that matches every list passes. Each refusal below changes one field: vendor
        // "apple" gives 1411, model "BadPhone" gives 1412 and device ID "stolen-1" gives 3037.
        assertEquals(1200, status("t7", "{\"deviceID\":\"dev-1\",\"deviceType\":\"google\",\"deviceName\":\"Pixel\"}"));
        assertEquals("vendor not allowed", 1411, status("t7", "{\"deviceID\":\"dev-1\",\"deviceType\":\"apple\"}"));
        assertEquals("model forbidden", 1412, status("t7", "{\"deviceID\":\"dev-1\",\"deviceName\":\"BadPhone\"}"));
        assertEquals("device id forbidden", 3037, status("t7", "{\"deviceID\":\"stolen-1\"}"));
    }

    private static int status(String appID, String devices) throws Exception {
        return post(appID, devices).get("statusCode").getAsInt();
    }

    private static JsonObject post(String appID, String devices) throws Exception {
        // authType and transType go as arrays, ["00"] and ["01"], and devices is spliced in as raw
        // JSON.
        return JsonParser.parseString(app.post("/v2/device/support", "{\"context\":{\"transNo\":\"n\",\"appID\":\""
                + appID + "\",\"authType\":[\"00\"],\"transType\":[\"01\"],\"devices\":" + devices + "}}"))
                .getAsJsonObject();
    }
}
