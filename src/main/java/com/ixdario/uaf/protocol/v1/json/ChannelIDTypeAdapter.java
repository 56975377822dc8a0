/*
 * Gson adapter for ChannelID, which holds either a string id or a JWK key object. encode prefers
 * the string id, falls back to the JWK key and writes JSON null when neither is set; decode
 * chooses by JSON shape.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.ChannelID;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ChannelIDTypeAdapter
        implements InstanceCreator<ChannelID>, JsonDeserializer<ChannelID>, JsonSerializer<ChannelID>  {

    public ChannelID newChannelID(Type type) {
        return new ChannelID();
    }

    public JsonElement encode(ChannelID src, Type typeOfSrc, JsonSerializationContext context) {
        // If both are set, only the string id is written, so the JWK key is lost on a round trip.
        if (src.getStrID() != null) {
            return context.serialize(src.getStrID());
        } else if (src.getJWKKey() != null) {
            return context.serialize(src.getJWKKey());
        }
        return JsonNull.INSTANCE;
    }

    public ChannelID decode(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A JSON object is the JWK key; anything else is the string id.
        if (json.isJsonObject()) {
            return new ChannelID().withJWKKey(json.getAsJsonObject());
        }
        // Numeric and boolean primitives also land here and are kept as their string form.
        return new ChannelID().withStrID(json.getAsString());
    }



    public ChannelID createInstance(Type type) {
        return newChannelID(type);
    }

    public JsonElement serialize(ChannelID src, Type typeOfSrc, JsonSerializationContext context) {
        return encode(src, typeOfSrc, context);
    }

    public ChannelID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decode(json, typeOfT, context);
    }
}
