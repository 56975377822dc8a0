/*
 * Writes a SupportedScheme to JSON as only the name of its scheme, a bare string, and rebuilds it
 * by looking that string up with Scheme.fromValue. Gson's three hooks forward to these public
 * helpers.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.SupportedScheme;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SupportedSchemeSerializer implements InstanceCreator<SupportedScheme>,
        JsonDeserializer<SupportedScheme>, JsonSerializer<SupportedScheme> {

    public SupportedScheme newSupportedScheme(Type type) {
        return new SupportedScheme();
    }

    public JsonElement serializeScheme(SupportedScheme supportedScheme, Type type, JsonSerializationContext context) {
        // Needs getScheme() to be non-null, or this line throws NullPointerException.
        return context.serialize(supportedScheme.getScheme().getName());
    }

    public SupportedScheme deserializeScheme(JsonElement json,
                                             Type typeOfT, JsonDeserializationContext context) {
        // Writing uses getName and reading uses fromValue, so a round trip works only when
        // fromValue accepts the names that getName produces. Input that is not a primitive makes
        // getAsString throw.
        return new SupportedScheme().withScheme(SupportedScheme.Scheme.fromValue(json.getAsString()));
    }

    @Override
    public SupportedScheme createInstance(Type type) {
        return newSupportedScheme(type);
    }

    @Override
    public JsonElement serialize(SupportedScheme src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeScheme(src, typeOfSrc, context);
    }

    @Override
    public SupportedScheme deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeScheme(json, typeOfT, context);
    }
}
