/*
 * Gson adapter that represents a KeyID in JSON as the base64 string of its raw id bytes, using the
 * Convert helpers in both directions, and gives Gson empty KeyIDs when it needs an instance.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.KeyID;
import com.ixdario.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class KeyIDTypeAdapter
        implements InstanceCreator<KeyID>, JsonDeserializer<KeyID>, JsonSerializer<KeyID> {

    public KeyID newKeyID(Type type) {
        return new KeyID();
    }

    public JsonElement encode(KeyID src, Type typeOfSrc, JsonSerializationContext context) {
        // The id is binary, unlike FacetID's string, so it must pass through base64 before it can
        // be a JSON string.
        return context.serialize(Convert.toBase64(src.getId()));
    }

    public KeyID decode(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The JSON value must have a string form holding base64 text; the decoded bytes become the
        // id of a new KeyID.
        return new KeyID().withId(Convert.fromBase64(json.getAsString()));
    }

    public KeyID createInstance(Type type) {
        return newKeyID(type);
    }

    public JsonElement serialize(KeyID src, Type typeOfSrc, JsonSerializationContext context) {
        return encode(src, typeOfSrc, context);
    }

    public KeyID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decode(json, typeOfT, context);
    }
}
