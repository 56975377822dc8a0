/*
 * Stand-in for the outside REST extension plugin served on the server's extension path, which no
 * package registry serves.
 */
package com.ixdario.uas.plugin.uasextend;

import com.ixdario.uas.plugin.exception.PluginException;
import com.ixdario.uas.plugin.provider.ServiceProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Answers from the posted JSON object: its field names, an id from the ServiceProvider and the
 * SHA-256 (hex) of the request text, with the request echoed under "request". Anything but a JSON
 * object is refused with a PluginException.
 */
public class UASRestExtend implements RestExtendPlugin {

    private ServiceProvider provider;

    @Override
    public void setServiceProvider(ServiceProvider provider) {
        this.provider = provider;
    }

    @Override
    public String processPost(String json) {
        JsonElement request;
        try {
            request = json == null ? null : JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new PluginException("extend: request is not JSON: " + e.getMessage());
        }
        if (request == null || !request.isJsonObject()) {
            throw new PluginException("extend: request must be a JSON object");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", provider == null ? null : provider.generateID());
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject().entrySet()) {
            fields.append(fields.length() == 0 ? "" : ",").append(entry.getKey());
        }
        answer.addProperty("fields", fields.toString());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            answer.addProperty("sha256", hex.toString());
        } catch (Exception e) {
            throw new PluginException("extend: " + e.getMessage());
        }
        answer.add("request", request);
        return answer.toString();
    }
}
