/*
 * Converts an ASM authentication response to and from a base64 string that holds a TLV
 * authentication assertion: a signed-data TLV followed by a signature TLV, wrapped in the
 * authentication-assertion tag. decodeTlv reads the outer value, then the signed data and the
 * signature in that order, rejects empty values, and rebuilds SignData while keeping its raw
 * bytes. Errors either way are logged and rethrown as JsonParseException with the TLV-parsing
 * error code.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.TLVTag;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ASMSignResponse;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.util.Convert;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ASMSignResponseTypeAdapter
        implements InstanceCreator<ASMSignResponse>, JsonDeserializer<ASMSignResponse>, JsonSerializer<ASMSignResponse> {
    private static final Logger logger = LogManager.getLogger(ASMSignResponseTypeAdapter.class);

    public ASMSignResponse newResponse(Type type) {
        return new ASMSignResponse();
    }

    /**
     * The signed data is written from its stored received bytes rather than re-encoded, so
     * re-serializing a decoded response emits exactly the bytes that were read.
     */
    public JsonElement encodeTlv(ASMSignResponse response, Type type, JsonSerializationContext context) {
        try {
            // uafv1SignedData
            byte[] signedData = response.getSignData().getReceivedBytes();
            // uafv1SignedDataTag
            final TLVType2 signedDataTLV = new TLVType2() {
            };
            signedDataTLV.addTLVSegment(Constants.UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA.getTagValue(), signedData);
            byte[] signedDataTLVBytes = signedDataTLV.getTLVBytes();

            // Signature
            final TLVType2 signatureTLV = new TLVType2() {
            };
            // Unlike the registration adapter, there is no empty-array fallback here; the
            // signature is handed to addTLVSegment as it is.
            signatureTLV.addTLVSegment(Constants.UAFV1AssertionTag.TAG_SIGNATURE.getTagValue(), response.getSignature());
            byte[] signatureTLVBytes = signatureTLV.getTLVBytes();
         
            // The signed data must come before the signature, because decodeTlv reads the first
            // inner TLV as the signed data.
            ByteBuffer buff = ByteBuffer.allocate(signedDataTLVBytes.length + signatureTLVBytes.length)
                    .order(ByteOrder.LITTLE_ENDIAN);
            buff.put(signedDataTLVBytes).put(signatureTLVBytes);

            final TLVType2 authAssertion = new TLVType2() {
            };
            authAssertion.addTLVSegment(Constants.UAFV1AssertionTag.TAG_UAFV1_AUTH_ASSERTION.getTagValue(), buff.array());

            return context.serialize(Convert.toBase64(authAssertion.getTLVBytes()));
        } catch (Exception e) {
            logger.error("Error creating the Authentication TLV data, ", e);
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    public ASMSignResponse decodeTlv(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        byte[] authData;
        try {
       
            ByteBuffer buff = ByteBuffer.wrap(Convert.fromBase64(json.getAsString())).order(ByteOrder.LITTLE_ENDIAN);
      
            // The outer tag is read but not compared with the authentication-assertion tag; only
            // its value is parsed further.
            authData = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
           
            //Parse Authentication Data
            buff = ByteBuffer.wrap(authData).order(ByteOrder.LITTLE_ENDIAN);
            //Data Types and Values for Field "uafv1SignedData"
            byte[] uafv1SignedData = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
      
            // Any bytes after the signature TLV are ignored.
            byte[] signature = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
            
            ASMSignResponse response = new ASMSignResponse();
            // These checks run after parsing; the exception is caught below and rewrapped with the
            // generic TLV-parsing code.
            if (uafv1SignedData == null || uafv1SignedData.length <= 0) {
                throw new JsonParseException("Signed data not found in authentication response");
            }
            if (signature == null || signature.length <= 0) {
                throw new JsonParseException("Signature data not found in authentication response");
            }
            SignData signData = new SignData();
            // The raw bytes are stored before fromTLVBytes so that encodeTlv can re-emit them
            // unchanged.
            signData.setReceivedBytes(uafv1SignedData);
            signData.fromTLVBytes(uafv1SignedData);
            response.setSignedData(signData);
            response.setSignature(signature);
            return response;
        } catch (Exception e) {
            logger.error("Error parsing the Authentication TLV data, ", e);
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    @Override
    public ASMSignResponse createInstance(Type type) {
        return newResponse(type);
    }

    @Override
    public JsonElement serialize(ASMSignResponse src, Type typeOfSrc, JsonSerializationContext context) {
        return encodeTlv(src, typeOfSrc, context);
    }

    @Override
    public ASMSignResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decodeTlv(json, typeOfT, context);
    }
}
