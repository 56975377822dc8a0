/*
 * Converts an ASM registration response to and from a base64 string that holds a nested TLV
 * registration assertion, acting as Gson serializer, deserializer and instance creator. encodeTlv
 * builds the signature TLV and one TLV per attestation certificate, and wraps them in a TLV tagged
 * with the attestation type. It places that after the key registration data TLV and wraps both in
 * the registration-assertion tag. decodeTlv walks the same nesting in the same order, parses
 * certificates as X.509 and rejects an empty KRD or signature. A failure in either direction is
 * logged and rethrown as a JsonParseException carrying the TLV-parsing error code.
 */
package com.ixdario.uaf.protocol.v1.json;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.TLVTag;
import com.ixdario.uaf.common.TLVType2;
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

import java.io.ByteArrayInputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ASMRegResponseTypeAdapter
        implements InstanceCreator<ASMRegResponse>, JsonDeserializer<ASMRegResponse>, JsonSerializer<ASMRegResponse> {
    private static final Logger logger = LogManager.getLogger(ASMRegResponseTypeAdapter.class);

    public ASMRegResponse newResponse(Type type) {
        return new ASMRegResponse();
    }

    /**
     * The KRD is written from its stored received bytes, not rebuilt from fields, so encoding
     * emits exactly what decodeTlv read; a response whose KRD is null fails here and surfaces as
     * the JsonParseException below.
     */
    public JsonElement encodeTlv(ASMRegResponse response, Type type, JsonSerializationContext context) {
        try {
            /*
            uafv1RegAssertion(TLV)
            -uafv1KrdTag
            -tag_attestation
            */
            
            // uafv1KrdTag
            byte[] krdBytes = response.getKRD().getReceivedKRDBytes();

            // tag_attestation
            byte[] signatureBytes;
            final TLVType2 sig = new TLVType2() {
            };

            // Signature
            signatureBytes = response.getSignature() == null ? new byte[0] : response.getSignature();
            sig.addTLVSegment(Constants.UAFV1AssertionTag.TAG_SIGNATURE.getTagValue(), signatureBytes);
            byte[] signatureTLV = sig.getTLVBytes();

            // Attestation Cert
            List<TLVType2> certTLVS = new ArrayList<>();
            if (response.getAttestationCerts() != null) {
                for (Certificate cert : response.getAttestationCerts()) {
                    final TLVType2 certTLV = new TLVType2() {
                    };
                    // A null list entry yields an empty certificate TLV; decodeTlv skips empty
                    // certificate values, so the entry disappears on a round trip.
                    byte[] certBytes = cert == null ? new byte[0] : cert.getEncoded();
                    certTLV.addTLVSegment(Constants.UAFV1AssertionTag.TAG_ATTESTATION_CERT.getTagValue(), certBytes);
                    certTLVS.add(certTLV);
                }
            }

            // The sizes are summed first so the buffer below can be allocated exactly; getTLVBytes
            // is called twice per certificate, once here and once when copying.
            int certTLVSize = 0;
            for (TLVType2 tlv : certTLVS) {
                certTLVSize += tlv.getTLVBytes().length;
            }

            byte[] certTLVBytes;
            // The signature TLV goes first and the certificates follow in list order; decodeTlv
            // depends on that order. Example: TLVs of 70, 500 and 600 bytes fill a 1170-byte
            // buffer.
            ByteBuffer byteBuffer =
                    ByteBuffer.allocate(certTLVSize + signatureTLV.length).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.put(signatureTLV);
            for (TLVType2 tlv : certTLVS) {
                byteBuffer.put(tlv.getTLVBytes());
            }
            certTLVBytes = byteBuffer.array();

            final TLVType2 attestationType = new TLVType2() {
            };
            // The attestation type is carried only as the tag of this TLV, narrowed to a short;
            // decodeTlv recovers it from the tag value.
            attestationType.addTLVSegment((short)response.getAttestationType().getTag(), certTLVBytes);
            byte[] attestationTypeBytes = attestationType.getTLVBytes();

            final TLVType2 krd = new TLVType2() {
            };
            krd.addTLVSegment(Constants.UAFV1AssertionTag.TAG_UAFV1_KRD.getTagValue(), krdBytes);
            byte[] krdTLVBytes = krd.getTLVBytes();

            // The KRD TLV must precede the attestation TLV, because decodeTlv reads the first
            // inner TLV as the KRD.
            ByteBuffer finalBuff = ByteBuffer.allocate(krdTLVBytes.length + attestationTypeBytes.length)
                    .order(ByteOrder.LITTLE_ENDIAN);
            finalBuff.put(krdTLVBytes).put(attestationTypeBytes);

            final TLVType2 regAssertion = new TLVType2() {
            };
            regAssertion.addTLVSegment(Constants.UAFV1AssertionTag.TAG_UAFV1_REG_ASSERTION.getTagValue(), finalBuff.array());

            return context.serialize(Convert.toBase64(regAssertion.getTLVBytes()));
        } catch (Exception e) {
            logger.error("Error creating the Registration TLV data, ", e);
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    public ASMRegResponse decodeTlv(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        byte[] registrationdata;
        try {
            
            // The outer tag is read but not checked against the registration-assertion tag; only
            // its value is used.
            ByteBuffer buff = ByteBuffer.wrap(Convert.fromBase64(json.getAsString())).order(ByteOrder.LITTLE_ENDIAN);
            registrationdata = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
           
            buff = ByteBuffer.wrap(registrationdata).order(ByteOrder.LITTLE_ENDIAN);
            byte[] uafv1KrdTag = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
        
            // The tag object is kept, not just its value bytes, because its tag value selects the
            // attestation type.
            TLVTag attestationTag = new TLVTag(TLVTag.readTag(buff));
            byte[] tagattestation = attestationTag.parseByteArray(buff);
           
            Constants.AttestationType attestationType = Constants.AttestationType.forValue(attestationTag.getValue());

            buff = ByteBuffer.wrap(tagattestation).order(ByteOrder.LITTLE_ENDIAN);
            // The first TLV inside the attestation value is taken as the signature, and every TLV
            // after it, up to the end of the buffer, as a certificate.
            byte[] signature = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
             
            List<Certificate> certificates = new ArrayList<>();
            while(buff.hasRemaining()) {
                byte[] certbytes = new TLVTag(TLVTag.readTag(buff)).parseByteArray(buff);
                // Empty certificate values are skipped rather than passed to the X.509 parser.
                if(certbytes != null && certbytes.length > 0) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    certificates.add(cf.generateCertificate(new ByteArrayInputStream(certbytes)));
                }
            }

            
            ASMRegResponse response = new ASMRegResponse();
            // These checks run only after all parsing; the JsonParseException thrown here is
            // caught below and rewrapped, so its message ends up as the cause.
            if (uafv1KrdTag == null || uafv1KrdTag.length <= 0) {
                throw new JsonParseException("Key registration data not found in registration response");
            }
            if (signature == null || signature.length <= 0) {
                throw new JsonParseException("Signature data not found in registration response");
            }
            response.setAttestationType(attestationType);
            KeyRegistrationData krd = new KeyRegistrationData();
            // The raw bytes are stored before parsing so that encodeTlv can later re-emit them
            // unchanged.
            krd.setReceivedKRDBytes(uafv1KrdTag);
            krd.parseTLVBytes(uafv1KrdTag);
            response.setKRD(krd);
            response.setSignature(signature);
            response.setAttestationCerts(certificates);
            return response;
        } catch (Exception e) {
            logger.error("Error parsing the Registration TLV data, ", e);
            throw new JsonParseException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED.toString(), e);
        }
    }

    @Override
    public ASMRegResponse createInstance(Type type) {
        return newResponse(type);
    }

    @Override
    public JsonElement serialize(ASMRegResponse src, Type typeOfSrc, JsonSerializationContext context) {
        return encodeTlv(src, typeOfSrc, context);
    }

    @Override
    public ASMRegResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return decodeTlv(json, typeOfT, context);
    }
}
