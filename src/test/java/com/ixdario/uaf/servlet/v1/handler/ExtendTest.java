/*
 * Posts to /extend twice in one web app started on an empty database. The first post sends a JSON
 * object; the plugin's answer must list its field names in order, give the SHA-256 hex of the
 * exact body text and carry a non-empty id. The second post sends a JSON array, which must come
 * back refused with the plugin's message.
 */
package com.ixdario.uaf.servlet.v1.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.WebApp;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * POST /extend through the running web app: the body goes to the extension plugin's processPost
 * and its answer comes back in uafResponse; a plugin refusal comes back as status 1500.
 */
public class ExtendTest {

    @Test
    public void extendPassesTheBodyToThePluginAndReturnsItsAnswer() throws Exception {
        TestDatabase.reset();
        // The app is started in try-with-resources, so it is closed even when an assertion fails.
        try (WebApp app = new WebApp()) {
            String body = "{\"orderNo\":\"42\",\"amount\":7}";
            JsonObject resp = JsonParser.parseString(app.post("/extend", body)).getAsJsonObject();
            assertEquals(1200, resp.get("statusCode").getAsInt());
            JsonObject answer = JsonParser.parseString(resp.get("uafResponse").getAsString()).getAsJsonObject();
            assertEquals("orderNo,amount", answer.get("fields").getAsString());
            // The hash is taken over the exact string sent, so the body must reach the plugin with
            // its text unchanged.
            assertEquals(DigestUtils.sha256Hex(body), answer.get("sha256").getAsString());
            assertTrue(answer.get("id").getAsString().length() > 0);

            JsonObject refused = JsonParser.parseString(app.post("/extend", "[1]")).getAsJsonObject();
            assertEquals(1500, refused.get("statusCode").getAsInt());
            // endsWith allows the description to carry a prefix in front of the plugin's own
            // message.
            assertTrue(refused.get("description").getAsString(),
                    refused.get("description").getAsString().endsWith("extend: request must be a JSON object"));
        }
    }
}
