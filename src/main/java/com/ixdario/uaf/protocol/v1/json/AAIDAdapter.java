/*
 * Converts AAID values to and from JSON strings for Gson: serialize passes the result of format()
 * to the context, and deserialize parses the element's text into a new AAID.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.AAID;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AAIDAdapter implements InstanceCreator<AAID>, JsonDeserializer<AAID>, JsonSerializer<AAID> {

    @Override
    public AAID createInstance(Type type) {
        return new AAID();
    }

    @Override
    public JsonElement serialize(AAID src, Type typeOfSrc,
            JsonSerializationContext context) {
        return context.serialize(src.format());
    }

    @Override
    public AAID deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {
        AAID aaid = new AAID();
        // getAsString fails on a JSON object or array, so the AAID must arrive as a string
        // primitive.
        aaid.parse(json.getAsString());
        return aaid;
    }

}
