/*
 * Builds the request bodies that the handler tests post, and does the posting. context fills the
 * fields every job shares; regContext and authContext add the auth type, as a string for
 * registration and as a one-element array for authentication. post wraps a context and an optional
 * uafResponse into the body and parses the answer as a JSON object. register chains /reg/receive
 * and /reg/send and feeds the server's uafRequest to the TestAuthenticator, so a test can start
 * from an active key in one call.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestAuthenticator;
import com.ixdario.testsupport.WebApp;

/**
 * The client side of the UAF jobs over HTTP (trans type "01", empty rf1/rf2 and client challenge):
 * request bodies of /reg/receive, /reg/send, /auth/receive, /auth/send, and a whole registration.
 */
class Flow {
    static final String TRANS_TYPE = "01";

    static JsonObject context(String tenant, String user, String deviceId) {
        JsonObject context = new JsonObject();
        // Built from System.nanoTime, so the transaction number changes from call to call.
        context.addProperty("transNo", "n-" + System.nanoTime());
        context.addProperty("userName", user);
        context.addProperty("rf1", "");
        context.addProperty("rf2", "");
        context.addProperty("appID", tenant);
        context.addProperty("transType", TRANS_TYPE);
        // The client challenge is empty, which is why the cached contexts the tests read end in
        // "challenge:".
        context.addProperty("challenge", "");
        // The device block is what registration stores; its deviceID is the one /reg/status and
        // the device rows are keyed on.
        JsonObject devices = new JsonObject();
        devices.addProperty("deviceID", deviceId);
        devices.addProperty("deviceName", "Pixel");
        devices.addProperty("deviceType", "google");
        devices.addProperty("osType", "android");
        devices.addProperty("osVersion", "13");
        context.add("devices", devices);
        return context;
    }

    static JsonObject regContext(String tenant, String user, String deviceId, String authType) {
        JsonObject context = context(tenant, user, deviceId);
        context.addProperty("authType", authType);
        // opType is fixed at "00" for every registration these tests make.
        context.addProperty("opType", "00");
        return context;
    }

    static JsonObject authContext(String tenant, String user, String deviceId, String authType) {
        JsonObject context = context(tenant, user, deviceId);
        // Authentication also carries deviceID at the top level, beside the devices block.
        context.addProperty("deviceID", deviceId);
        JsonArray authTypes = new JsonArray();
        authTypes.add(authType);
        context.add("authType", authTypes);
        return context;
    }

    static JsonObject post(WebApp app, String path, JsonObject context, String uafResponse) throws Exception {
        JsonObject body = new JsonObject();
        body.add("context", context);
        // Receive jobs pass null, and then the body has no uafResponse field at all.
        if (uafResponse != null) {
            body.addProperty("uafResponse", uafResponse);
        }
        // The answer must be a JSON object; anything else fails the parse and the test.
        return JsonParser.parseString(app.post(path, body.toString())).getAsJsonObject();
    }

    static JsonObject regReceive(WebApp app, String tenant, String user, String deviceId, String authType)
            throws Exception {
        // Each call builds a fresh context, so a later regSend with the same tenant, user, device
        // and type sends the same field values that /reg/receive cached.
        return post(app, "/reg/receive", regContext(tenant, user, deviceId, authType), null);
    }

    static JsonObject regSend(WebApp app, String tenant, String user, String deviceId, String authType,
            String uafResponse) throws Exception {
        return post(app, "/reg/send", regContext(tenant, user, deviceId, authType), uafResponse);
    }

    static JsonObject authReceive(WebApp app, JsonObject authContext) throws Exception {
        return post(app, "/auth/receive", authContext, null);
    }

    static JsonObject authSend(WebApp app, JsonObject authContext, String uafResponse) throws Exception {
        return post(app, "/auth/send", authContext, uafResponse);
    }

    /** /reg/receive then /reg/send with the authenticator's answer; both must succeed. */
    static JsonObject register(WebApp app, TestAuthenticator authenticator, String tenant, String user, String deviceId,
            String authType) throws Exception {
        JsonObject receive = regReceive(app, tenant, user, deviceId, authType);
        // The whole answer is the assertion message, so a failed registration shows its status and
        // description.
        assertEquals(receive.toString(), 1200, receive.get("statusCode").getAsInt());
        // The authenticator signs the server's request, and its response goes to /reg/send.
        JsonObject send = regSend(app, tenant, user, deviceId, authType,
                authenticator.register(receive.get("uafRequest").getAsString()));
        assertEquals(send.toString(), 1200, send.get("statusCode").getAsInt());
        // Returns the /reg/send answer, which may carry a Dereg request for a key that the new
        // registration replaces.
        return send;
    }

    static int status(JsonObject answer) {
        return answer.get("statusCode").getAsInt();
    }
}
