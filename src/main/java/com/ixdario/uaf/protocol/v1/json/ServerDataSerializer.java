/*
 * Packs the fields of a ServerData into TLV segments, encrypts the resulting bytes with the
 * injected cipher handler and writes them as one Base64 JSON string. Reading reverses the path:
 * Base64-decode, decrypt, then read tag and value pairs until no bytes remain. The nested enum
 * maps each field to a numeric tag and looks tags up when reading. Serialization appends segments
 * to the passed object before reading getTLVBytes. Any failure in either direction is logged and
 * rethrown as JsonParseException with the TLV parsing error code.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.common.TLVTag;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerDataSerializer implements InstanceCreator<ServerData>, JsonDeserializer<ServerData>,
        JsonSerializer<ServerData> {

    private static final Logger logger = LogManager.getLogger(ServerDataSerializer.class);

    /**
     * Guice sets a static field only when static injection is requested for this class. Until then
     * the field is null, both directions fail with NullPointerException, and the catch blocks
     * below turn that into JsonParseException.
     */
    @Inject
    private static CryptoEngine cryptoEngine = null;

    public ServerData newServerData(Type type) {
        return new ServerData();
    }

    public JsonElement serializeServerData(ServerData serverData, Type type, JsonSerializationContext context) {
        try {
            // Segments must be appended before getTLVBytes is called so that the encrypted payload
            // contains them. Validation errors thrown inside also reach the catch below.
            addTlvSegments(serverData);

            byte[] encrypted = cryptoEngine.getServerDataCipherHandler().encrypt(serverData.getTLVBytes());
            return context.serialize(Convert.toBase64(encrypted));
        } catch (Exception e) {
            logger.error("Error creating the ServerData TLV data, ", e);
            // Write errors also carry the parsing error code, wrapped as JsonParseException so
            // that Gson callers handle a single exception type.
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    /**
     * Challenge and policy name are required. Timestamp and operation id are always written. Bind
     * data and user name are written only when not blank. Each transaction hash gets its own
     * TXHASH segment.
     */
    private void addTlvSegments(ServerData serverData) throws UnsupportedEncodingException {
        if (serverData.challenge == null || serverData.challenge.length == 0) {
            throw new UAFRuntimeException("Challenge can not be null or empty for server data.");
        }

        serverData.addTLVSegment(ServerDataTag.CHALLENGE.getTag().getValue(), ServerDataTag.CHALLENGE.getTag().forByteArray(serverData.challenge));
        serverData.addTLVSegment(ServerDataTag.TIMESTAMP.getTag().getValue(), ServerDataTag.TIMESTAMP.getTag().forLong(serverData.timestamp));

        if (!TextUtil.isBlank(serverData.bindData)) {
            serverData.addTLVSegment(ServerDataTag.BIND_DATA.getTag().getValue(), ServerDataTag.BIND_DATA.getTag().forString(serverData.bindData));
        }

        if (!TextUtil.isBlank(serverData.userName)) {
            serverData.addTLVSegment(ServerDataTag.USERID.getTag().getValue(), ServerDataTag.USERID.getTag().forString(serverData.userName));
        }

        // This check runs after the challenge, timestamp and optional segments have already been
        // appended, so a blank policy name throws with those segments still added to serverData.
        if (TextUtil.isBlank(serverData.policyName)) {
            throw new UAFRuntimeException("Policyname can not be null or empty for server data.");
        }

        serverData.addTLVSegment(ServerDataTag.POLICYNAME.getTag().getValue(), ServerDataTag.POLICYNAME.getTag().forString(serverData.policyName));

        // A null or empty set adds nothing. The same tag can appear many times, and reading
        // collects every occurrence through addTransactionHash.
        if (serverData.getTransactionHashSet() != null && !serverData.getTransactionHashSet().isEmpty()) {
            for (String transactionHash : serverData.getTransactionHashSet()) {
                serverData.addTLVSegment(ServerDataTag.TXHASH.getTag().getValue(), ServerDataTag.TXHASH.getTag().forString(transactionHash));
            }
        }
        serverData.addTLVSegment(ServerDataTag.OPERATIONID.getTag().getValue(), ServerDataTag.OPERATIONID.getTag().forByte(serverData.operationId));
    }


    public ServerData deserializeServerData(JsonElement json, Type type, JsonDeserializationContext context) {
        ServerData serverData = new ServerData();
        String encodedString = json.getAsString();
        try {
            byte[] encrypted = Convert.fromBase64(encodedString);
            // The decrypted bytes are read in little-endian order. readTag and the parse methods
            // take bytes from the buffer's current position, so each value has to be parsed right
            // after its tag.
            ByteBuffer byteBuffer = ByteBuffer.wrap(cryptoEngine.getServerDataCipherHandler().decrypt(encrypted)).order(ByteOrder.LITTLE_ENDIAN);
            // Required fields are not checked on read, so an empty plaintext returns a ServerData
            // with no fields set.
            while (byteBuffer.hasRemaining()) {
                short tagValue = TLVTag.readTag(byteBuffer);
                // Tag values are looked up through the enum. For example, 4 gives POLICYNAME. A
                // value with no matching constant throws, which ends in the catch below.
                ServerDataTag tag = ServerDataTag.fromTag(tagValue);
                switch (tag) {
                    case CHALLENGE:
                        serverData.setChallenge(tag.tag.parseByteArray(byteBuffer));
                        break;
                    case USERID:
                        serverData.setUserName(tag.tag.parseString(byteBuffer));
                        break;
                    case TIMESTAMP:
                        serverData.setTimestamp(tag.tag.parseLong(byteBuffer));
                        break;
                    case OPERATIONID:
                        serverData.setOperationId(tag.tag.parseByte(byteBuffer));
                        break;
                    case POLICYNAME:
                        serverData.setPolicyName(tag.tag.parseString(byteBuffer));
                        break;
                    case BIND_DATA:
                        serverData.setBindData(tag.tag.parseString(byteBuffer));
                        break;
                    case TXHASH:
                        serverData.addTransactionHash(tag.tag.parseString(byteBuffer));
                        break;
                    default:
                        throw new RuntimeException("ServerData contains some unrecognized data, rejecting the response");
                }
            }

            return serverData;
        } catch (Exception e) {
            logger.error("Error parsing the ServerData TLV data, ", e);
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    @Override
    public ServerData createInstance(Type type) {
        return newServerData(type);
    }

    @Override
    public JsonElement serialize(ServerData src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeServerData(src, typeOfSrc, context);
    }

    @Override
    public ServerData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeServerData(json, typeOfT, context);
    }

    // TLV tags of the fields carried in the encrypted server data
    enum ServerDataTag {
        CHALLENGE(0),
        TIMESTAMP(1),
        USERID(2),
        OPERATIONID(3),
        POLICYNAME(4),
        BIND_DATA(5),
        TXHASH(6);

        /**
         * Each constant holds a TLVTag built from its number cast to short. That number is the tag
         * value both written and matched when reading.
         */
        TLVTag tag = null;

        public static ServerDataTag[] copyValues() {
            return values().clone();
        }


        ServerDataTag(int value) {
            this.tag = new TLVTag((short) value);
        }


        public TLVTag getTag() {
            return tag;
        }

        /**
         * Linear search over the constants. For example, 6 returns TXHASH, and 7 throws
         * IllegalArgumentException.
         */
        public static ServerDataTag fromTag(short tagValue) {
            for (ServerDataTag serverDataTag : ServerDataTag.copyValues()) {
                if (tagValue == serverDataTag.tag.getValue()) {
                    return serverDataTag;
                }
            }

            throw new IllegalArgumentException("Invalid TLV tag value in the server data: " + tagValue);
        }
    }
}
