/*
 * Builds an ASMSignResponse from a JSON string holding the same little-endian TLV layout that the
 * registration adapter reads. TLVTag.readTag and parseByteArray take the outer tag and its value,
 * and the inner entries are walked. Three tags are stored, one of them nested signed data that
 * parseSignData turns into a SignData. Any exception along the way, nested parsing included, is
 * logged and rethrown as a JsonParseException with the TLV parsing error code. The signing
 * algorithm on SignData is fixed rather than read from the data.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.common.TLVTag;
import com.ixdario.uaf.crypto.CryptoConstants;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertASMSignResponseAdapter implements
        InstanceCreator<ASMSignResponse>, JsonDeserializer<ASMSignResponse>,
        JsonSerializer<ASMSignResponse> {

    private static final Logger logger = LogManager.getLogger(CertASMSignResponseAdapter.class);

    @Override
    public ASMSignResponse createInstance(Type type) {
        return new ASMSignResponse();
    }

    @Override
    public ASMSignResponse deserialize(JsonElement json, Type type,
                                       JsonDeserializationContext context) throws JsonParseException {
        try {
            byte[] data = Convert.fromBase64(json.getAsString());
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byte[] value = new TLVTag(TLVTag.readTag(buffer)).parseByteArray(buffer);
            // Each inner entry is a two-byte tag, a two-byte length and that many value bytes,
            // little-endian.
            ByteBuffer bufferValue = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

            ASMSignResponse response = new ASMSignResponse();

            while (bufferValue.hasRemaining()) {
                // The value is read before the switch, so unrecognized tags are skipped and a
                // repeated tag calls its setter again; a length of 0x8000 or more turns negative
                // once widened to int, and the array allocation then throws.
                short tagValue = bufferValue.getShort();
                // read tag length
                int tagLen = bufferValue.getShort();
                // read tag value
                byte[] tagRawValue = new byte[tagLen];
                bufferValue.get(tagRawValue);
                switch (tagValue) {
                    case 21008:
                        response.setP7Bytes(tagRawValue);
                        break;
                    case 21251:
                        response.setSignature(tagRawValue);
                        break;
                    case 21767:
                        response.setSignedData(parseSignData(tagRawValue));
                        break;
                    default:
                        break;
                }
            }
            return response;
        } catch (Exception e) {
            logger.error("Error parsing the Authentication TLV data, ", e);
            // Callers get one exception type for any malformed payload, and the original failure
            // is kept as the cause.
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    /**
     * Builds a SignData from the nested entries, keeping the full input as received bytes and
     * fixing the signing algorithm before parsing. Each case reads its own value, and unknown tags
     * are skipped by advancing the position. A negative signed-short length makes the allocation
     * throw, and the exception reaches the catch in deserialize.
     */
    private SignData parseSignData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        SignData signData = new SignData();
        signData.setReceivedBytes(data);
        signData.withSignAlgorithm(CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SM2.getSuite());
        while (buffer.hasRemaining()) {
            short tagValue = buffer.getShort();
            short tagLen = buffer.getShort();
            byte[] tagRawValue;
            switch (tagValue) {
                // The hash is stored as given, and its length is not checked.
                case 20995:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    signData.withHashedFinalChallenge(tagRawValue);
                    break;

                case 21014:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    // split into 32-byte values
                    if(tagLen > 0 && tagLen % 32 == 0) {
                        List<byte[]> uvs = new ArrayList<byte[]>(tagLen/32);
                        for(int i=0; i< tagLen/32; i++){
                            byte[] uv = new byte[32];
                            System.arraycopy(tagRawValue, i*32, uv, 0, 32);
                            uvs.add(uv);
                        }
                        signData.setUvs(uvs);
                    }
                    break;

                case 21003:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    // The bytes become text in the platform default charset.
                    signData.withAAID(new String(tagRawValue));
                    break;

                case 21013:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    signData.withUvi(tagRawValue);
                    break;

                case 21766:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    signData.withKeyID(tagRawValue);
                    break;

                case 21765:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    // Read as 4 bytes big-endian by Convert.byteArrayToInt rather than in the
                    // buffer's little-endian order.
                    signData.withSignCounter(Convert.byteArrayToInt(tagRawValue));
                    break;

                case 21010:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    signData.withTransactionTextHash(tagRawValue);
                    break;

                default:
                    buffer.position(buffer.position() + tagLen);
                    break;
            }
        }

        return signData;
    }

    public static void main(String[] args) {
        CertASMSignResponseAdapter adapter = new CertASMSignResponseAdapter();
        adapter.deserialize(null, null, null);
    }

    @Override
    public JsonElement serialize(ASMSignResponse src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }

}
