/*
 * Turns a list of supported schemes into a JSON array of scheme-name strings and back. Writing
 * hands the whole list to the Gson context with its concrete element type, so each element goes
 * through whatever adapter Gson has registered for SupportedScheme. Reading skips the context and
 * builds each element straight from its string with Scheme.fromValue. Both directions depend on
 * the element names that Scheme uses.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.ListSupportedSchemes;
import com.ixdario.uaf.protocol.v1.schema.SupportedScheme;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SupportedSchemesSerializer implements InstanceCreator<ListSupportedSchemes<?>>,
        JsonDeserializer<ListSupportedSchemes<?>>, JsonSerializer<ListSupportedSchemes<?>> {

    /**
     * Returns an empty list typed for SupportedScheme, whatever Type Gson asks for.
     */
    public ListSupportedSchemes<?> newSchemesList(Type type) {
        return new ListSupportedSchemes<SupportedScheme>();
    }

    public JsonElement serializeSchemes(ListSupportedSchemes<?> listSupportedSchemes, Type type, JsonSerializationContext context) {
        // The empty anonymous TypeToken subclass captures the full generic type
        // ListSupportedSchemes<SupportedScheme>, which a plain class literal cannot express, so
        // Gson can choose the element adapter.
        return context.serialize(listSupportedSchemes, new TypeToken<ListSupportedSchemes<SupportedScheme>>() {
        }.getType());
    }


    public ListSupportedSchemes<?> deserializeSchemes(JsonElement json,
                                                      Type type, JsonDeserializationContext context) {
        ListSupportedSchemes<SupportedScheme> schemes = new ListSupportedSchemes<SupportedScheme>();
        // Input that is not an array throws IllegalStateException. An empty array returns an empty
        // list. Array order is kept, and each entry must be a string that fromValue accepts.
        JsonArray schemesJson = json.getAsJsonArray();
        for (JsonElement schemeJson : schemesJson) {
            schemes.add(new SupportedScheme().withScheme(SupportedScheme.Scheme.fromValue(schemeJson.getAsString())));
        }
        return schemes;
    }

    @Override
    public ListSupportedSchemes<?> createInstance(Type type) {
        return newSchemesList(type);
    }

    @Override
    public JsonElement serialize(ListSupportedSchemes<?> src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeSchemes(src, typeOfSrc, context);
    }

    @Override
    public ListSupportedSchemes<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeSchemes(json, typeOfT, context);
    }
}
