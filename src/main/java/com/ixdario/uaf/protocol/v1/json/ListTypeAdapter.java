/*
 * Gson adapter for lists that hands each element to Gson under the element type token. Decoding
 * keeps only elements that are JSON objects or arrays and that deserialize to non-null. Encoding
 * writes nothing for a null or empty list. createInstance supplies an empty ArrayList.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ListTypeAdapter<T>
        implements InstanceCreator<List<T>>, JsonDeserializer<List<T>>, JsonSerializer<List<T>> {

    private TypeToken<List<T>> listType = null;
    private TypeToken<T> elementType = null;

    public ListTypeAdapter(TypeToken<List<T>> listType, TypeToken<T> elementType) {
        this.listType = listType;
        this.elementType = elementType;
    }

    public List<T> newList(Type type) {
        return new ArrayList<T>();
    }

    public List<T> decode(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        List<T> result = new ArrayList<T>();
        // Example: the array [{...}, "x", null, [...]] gives at most two elements; primitives and
        // nulls are dropped silently.
        for (JsonElement element : json.getAsJsonArray()) {
            if (element.isJsonObject() || element.isJsonArray()) {
                T message = context.deserialize(element, elementType.getType());
                if (message != null) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    public JsonElement encode(List<T> src, Type typeOfSrc, JsonSerializationContext context) {
        // Returning null means an empty list is not written as [], so it does not come back as an
        // empty array.
        if (src == null || src.isEmpty()) {
            return null;
        }
        JsonArray result = new JsonArray();
        for (T message : src) {
            // Passing the element type makes Gson use the adapter registered for the declared
            // element type rather than each element's runtime class.
            result.add(context.serialize(message, elementType.getType()));
        }
        return result;
    }

    public List<T> createInstance(Type type) {
        return newList(type);
    }

    public JsonElement serialize(List<T> src, Type typeOfSrc, JsonSerializationContext context) {
        return encode(src, typeOfSrc, context);
    }

    public List<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decode(json, typeOfT, context);
    }
}
