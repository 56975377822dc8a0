/*
 * Gson adapter that stores a wrapped value as a base64 string and picks the conversion by the raw
 * class of the type token given at construction. Byte arrays go straight to base64, and strings go
 * through UTF-8 first. Any other type is turned into JSON with the shared UAFSchemaBuilder Gson,
 * then encoded as UTF-8 and base64. Decoding picks the branch from the same token and reverses the
 * steps, so both sides must use the same token.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.Base64URLEncoded;
import com.ixdario.util.Convert;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class Base64URLEncodedTypeAdapter<T>
        implements JsonDeserializer<Base64URLEncoded<T>>, JsonSerializer<Base64URLEncoded<T>> {

    /**
     * Generic T is erased at runtime, so this token is what every branch in encode and decode
     * tests; it is never null after construction unless null is passed in.
     */
    TypeToken<T> typeToken = null;

    public Base64URLEncodedTypeAdapter(TypeToken<T> typeToken) {
        this.typeToken = typeToken;
    }

    /**
     * A null wrapper or null data yields JSON null rather than an empty string.
     */
    public JsonElement encode(Base64URLEncoded<T> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src != null && src.getData() != null) {
            // This is true for byte[] or any supertype, including Object. In that case the data
            // must be a byte[], or the cast throws ClassCastException.
            if (typeToken.getRawType().isAssignableFrom(byte[].class)) {
                    return context.serialize(Convert.toBase64((byte[])src.getData()));
            } else if (typeToken.getRawType().isAssignableFrom(String.class)) {
                try {
                    return context.serialize(Convert.toBase64(Convert.toUtf8((String)src.getData())));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Error encoding data: " + e.getMessage(), e);
                }
            } else {
                // Example: with a token for some object type, data serialized to {"a":1} is
                // written as the base64 of those UTF-8 bytes, that is, JSON nested inside a base64
                // string.
                try {
                    return context.serialize(
                            Convert.toBase64(Convert.toUtf8(UAFSchemaBuilder.getGson().toJson(src.getData()))));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Error encoding data: " + e.getMessage(), e);
                }
            }

        }
        return JsonNull.INSTANCE;
    }

    /**
     * Unlike encode, there is no null handling here; the element must have a string form.
     */
    public Base64URLEncoded<T> decode(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final String value = json.getAsString();
        if (typeToken.getRawType().isAssignableFrom(byte[].class)) {
            @SuppressWarnings("unchecked")
            Base64URLEncoded<T> result = new Base64URLEncoded<T>((T) Convert.fromBase64(value));
            return result;
        } else if (typeToken.getRawType().isAssignableFrom(String.class)) {
            try {
                String data = Convert.fromUtf8(Convert.fromBase64(value));
                @SuppressWarnings("unchecked")
                Base64URLEncoded<T> result = new Base64URLEncoded<T>((T) data);
                return result;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Error encoding data: " + e.getMessage(), e);
            }
        } else {
            try {
                // fromJson is given the token's full generic type, not just the raw class, so
                // parameterized types keep their type arguments.
                String data = Convert.fromUtf8(Convert.fromBase64(value));
                Base64URLEncoded<T> result = new Base64URLEncoded<T>(
                        UAFSchemaBuilder.getGson().fromJson(data, typeToken.getType()));
                return result;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Error encoding data: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public JsonElement serialize(Base64URLEncoded<T> src, Type typeOfSrc, JsonSerializationContext context) {
        return encode(src, typeOfSrc, context);
    }

    @Override
    public Base64URLEncoded<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decode(json, typeOfT, context);
    }
}
