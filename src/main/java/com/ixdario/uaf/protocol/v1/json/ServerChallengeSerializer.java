/*
 * Maps a server challenge to one JSON string that holds its bytes in Base64, and maps such a
 * string back to a challenge. The helpers read and set only the challenge bytes. Each of Gson's
 * three hooks forwards to one of them.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ServerChallengeSerializer implements InstanceCreator<ServerChallenge>,
        JsonDeserializer<ServerChallenge>, JsonSerializer<ServerChallenge> {

    public ServerChallenge newServerChallenge(Type type) {
        return new ServerChallenge();
    }

    public JsonElement serializeChallenge(ServerChallenge src,
                                          Type typeOfSrc, JsonSerializationContext context) {
        // The result is a bare string, not an object. For example, challenge bytes 0x01 0x02 0x03
        // become "AQID".
        return context.serialize(Convert.toBase64(src.getChallenge()));
    }

    public ServerChallenge deserializeChallenge(JsonElement json,
                                                Type typeOfT, JsonDeserializationContext context) {
        // A new ServerChallenge is built here instead of through createInstance. getAsString
        // throws when the element is not a single primitive value.
        return new ServerChallenge().withChallenge(
                Convert.fromBase64(json.getAsString()));
    }

    @Override
    public ServerChallenge createInstance(Type type) {
        return newServerChallenge(type);
    }

    @Override
    public JsonElement serialize(ServerChallenge src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeChallenge(src, typeOfSrc, context);
    }

    @Override
    public ServerChallenge deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeChallenge(json, typeOfT, context);
    }
}
