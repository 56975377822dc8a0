/*
 * Gson adapter that writes a FacetID as its plain id string and reads a JSON primitive back into a
 * new FacetID through its string form, so the wrapper object never appears in the JSON.
 * createInstance returns an empty FacetID.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.FacetID;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FacetIDTypeAdapter
        implements InstanceCreator<FacetID>, JsonDeserializer<FacetID>, JsonSerializer<FacetID> {

    public FacetID newFacetID(Type type) {
        return new FacetID();
    }

    public JsonElement encode(FacetID src, Type typeOfSrc, JsonSerializationContext context) {
        // A null id is written as JSON null by the context; a null FacetID itself throws
        // NullPointerException.
        return context.serialize(src.getId());
    }

    public FacetID decode(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Each read builds a fresh FacetID, and only the id is set.
        return new FacetID().withId(json.getAsString());
    }

    public FacetID createInstance(Type type) {
        return newFacetID(type);
    }

    public JsonElement serialize(FacetID src, Type typeOfSrc, JsonSerializationContext context) {
        return encode(src, typeOfSrc, context);
    }

    public FacetID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decode(json, typeOfT, context);
    }
}
