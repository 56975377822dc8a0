/*
 * Builds an ASMRegResponse from a JSON string holding a little-endian TLV structure. deserialize
 * decodes the text with Convert.fromBase64 and lets TLVTag.readTag and parseByteArray take the
 * outer tag and its byte value. It then walks the inner entries of that value, storing raw bytes
 * for three tags and handing the key-registration entry to parseKeyRegistrationData, which walks
 * its own nested entries into a KeyRegistrationData. Any failure inside deserialize, the nested
 * parse included, is logged and rethrown as a JsonParseException carrying the TLV parsing error
 * code. The attestation type and several key-registration fields are fixed values, not read from
 * the data.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.TLVTag;
import com.ixdario.uaf.crypto.CryptoConstants;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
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

public class CertASMRegResponseAdapter implements
        InstanceCreator<ASMRegResponse>,
        JsonDeserializer<ASMRegResponse>, JsonSerializer<ASMRegResponse> {

    private static final Logger logger = LogManager.getLogger(CertASMRegResponseAdapter.class);

    @Override
    public ASMRegResponse createInstance(Type type) {
        return new ASMRegResponse();
    }

    @Override
    public ASMRegResponse deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
        try {
            byte[] data = Convert.fromBase64(json.getAsString());
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byte[] value = new TLVTag(TLVTag.readTag(buffer)).parseByteArray(buffer);
            // Each inner entry is a two-byte tag, a two-byte length and the value, all
            // little-endian, so the length bytes 0x20 0x00 mean 32.
            ByteBuffer bufferValue = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

            ASMRegResponse asmRegResponse = new ASMRegResponse();

            // The value is consumed before the switch, so unknown tags are skipped without extra
            // handling, and a tag that repeats calls its setter again.
            while (bufferValue.hasRemaining()) {
                // The length is a signed short widened to int, so 0x8000 or more turns negative
                // and new byte[tagLen] throws; too few remaining bytes make getShort or get throw;
                // both end in the catch below.
                short tagvalue = bufferValue.getShort();
                // read tag length
                int tagLen = bufferValue.getShort();
                // read tag value
                byte[] tagRawValue = new byte[tagLen];
                bufferValue.get(tagRawValue);
                switch (tagvalue) {
                    case 21761:
                        asmRegResponse.setP10Bytes(tagRawValue);
                        break;
                    case 21762:
                        asmRegResponse.setKRD(parseKeyRegistrationData(tagRawValue));
                        break;
                    case 21763:
                        asmRegResponse.setSignature(tagRawValue);
                        break;
                    case 21764:
                        asmRegResponse.setDevieceCert(tagRawValue);
                        break;
                    default:
                        break;
                }
            }
            // Set after the loop, whatever the entries contained.
            asmRegResponse.setAttestationType(Constants.AttestationType.ATTESTATION_BASIC_FULL);

            return asmRegResponse;
        } catch (Exception e) {
            logger.error("Error parsing the Registration TLV data, ", e);
            // Callers get one exception type for any malformed payload, with the original failure
            // kept as the cause.
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    @Override
    public JsonElement serialize(ASMRegResponse src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        return null;
    }

    /**
     * Builds a KeyRegistrationData from the nested entries of the key-registration value and keeps
     * the whole input as the received bytes. Mode, key format and signing algorithm are set to
     * fixed values before parsing. Unlike the outer loop, each case reads its own value, and the
     * default case skips an entry by moving the position, so unknown tags are never copied.
     */
    private KeyRegistrationData parseKeyRegistrationData(byte[] data) {
        KeyRegistrationData krd = new KeyRegistrationData();
        krd.setReceivedKRDBytes(data);
        krd.setAuthenticatonMode(Constants.AuthenticationMode.REG_MODE.getValue());
        krd.setKeyFormat(CryptoConstants.UAFAlgkey.UAF_ALG_KEY_ECC_X962_RAW.getFormat());
        krd.setSignAlgorithm(CryptoConstants.UAFAlgSign.UAF_ALG_SIGN_SM2.getSuite());

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            short tagValue = buffer.getShort();
            // Lengths stay signed shorts here; a negative one makes new byte[tagLen] throw, and
            // that exception reaches the catch in deserialize.
            short tagLen = buffer.getShort();
            byte[] tagRawValue;
            switch (tagValue) {
                case 20995:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    krd.setHashedFinalChallenge(tagRawValue);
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
                        krd.setUvs(uvs);
                    }
                    break;

                case 21003:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    // new String turns the bytes into text in the platform default charset.
                    krd.setAAID(new String(tagRawValue));
                    break;

                case 21015:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    krd.setPubKey(tagRawValue);
                    break;

                case 21005:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    krd.setPreAuthCode(tagRawValue);
                    break;

                case 21013:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    krd.setUvi(tagRawValue);
                    break;

                case 21766:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    krd.setKeyID(tagRawValue);
                    break;

                case 21765:
                    tagRawValue = new byte[tagLen];
                    buffer.get(tagRawValue);
                    // Read as 4 bytes big-endian by Convert.byteArrayToInt, not with this
                    // buffer's little-endian setting.
                    krd.setRegisterCounter(Convert.byteArrayToInt(tagRawValue));
                    break;

                default:
                    buffer.position(buffer.position() + tagLen);
                    break;
            }
        }

        return krd;
    }

    public static void main(String[] args) {
        CertASMRegResponseAdapter adapter = new CertASMRegResponseAdapter();
        adapter.deserialize(null, null, null);
    }
}
