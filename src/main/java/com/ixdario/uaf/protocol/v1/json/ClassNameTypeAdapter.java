/*
 * Gson adapter that maps a value to and from a JSON string through two methods looked up by
 * reflection on the class passed in: a static forName(String) for reading and an instance
 * getName() for writing. The lookup happens once in the constructor. A class lacking either method
 * fails construction with InvalidUAFMessageException, which SneakyThrows lets escape unchecked.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.processor.exception.InvalidUAFMessageException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import lombok.SneakyThrows;

public class ClassNameTypeAdapter<T> implements JsonDeserializer, JsonSerializer {
    private Method getNameMethod = null;
    private Method forNameMethod = null;

    @SneakyThrows
    public ClassNameTypeAdapter(Class type) {
        try {
            // getDeclaredMethod finds only methods declared directly on this class, not inherited
            // ones, and setAccessible allows non-public ones.
            forNameMethod = type.getDeclaredMethod("forName", String.class);
            forNameMethod.setAccessible(true);
            getNameMethod = type.getDeclaredMethod("getName");
            getNameMethod.setAccessible(true);
        } catch (Exception e) {
            throw new InvalidUAFMessageException(UAFErrorCode.PROTOCOL_INVALID_UAF_RESPONSE, e);
        }
    }

    /*
     * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
     */
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        try {
            // The null receiver requires forName to be static; any failure, such as forName
            // throwing for an unknown name, prints the stack trace and yields null.
            return forNameMethod.invoke(null, json.getAsString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
     */
    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            // A getName result that is not a String fails the cast, is caught below and yields
            // null.
            return context.serialize((String) getNameMethod.invoke(src));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
