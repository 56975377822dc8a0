/*
 * Builds and parses the signed data of an authentication assertion as little-endian
 * tag-length-value records: a 2-byte tag, a 2-byte length, then that many value bytes. toTLVBytes
 * writes AAID, assertion info, authenticator nonce, final challenge hash, transaction content
 * hash, key ID, an optional user verification index and the counter, in that order. fromTLVBytes
 * reads records in any order into this same object and returns it, leaving fields whose tag is
 * absent unchanged. Neither method touches receivedBytes or uvs.
 */
package com.ixdario.uaf.protocol.v1.schema;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.processor.exception.TLVParsingException;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.util.Convert;
import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.SneakyThrows;

public class SignData {

    private transient short authenticatorVersion = 0;

    private transient byte authenticationMode = 0;

    /**
     * Held as an int but written and read as 2 bytes, so only its low 16 bits reach the TLV form.
     */
    private transient int signAlgorithm = 0;

    private transient String aaid = null;

    private transient byte[] keyID = null;

    private transient byte[] authenticatorNonce = null;

    private transient byte[] hashedFinalChallenge = null;

    private transient byte[] transactionTextHash = null;

    private transient byte[] uvi = null;

    private transient int signCounter = 0;

    private transient List<byte[]> uvs = null;

    /**
     * The only non-transient field; it is stored and returned as given, and fromTLVBytes does not
     * fill it.
     */
    private byte[] receivedBytes = null;

    private static final Logger LOG = LogManager.getLogger(SignData.class);

    public List<byte[]> getUvs() {
        return uvs;
    }

    public void setUvs(List<byte[]> uvs) {
        this.uvs = uvs;
    }

    public void setReceivedBytes(byte[] bytes) {
        this.receivedBytes = bytes;
    }

    public byte[] getReceivedBytes() {
        return receivedBytes;
    }

    public short getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public SignData withAuthenticatorVersion(short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
        return this;
    }

    public byte getAuthenticationMode() {
        return authenticationMode;
    }

    public SignData withAuthenticationMode(byte authenticationMode) {
        this.authenticationMode = authenticationMode;
        return this;
    }

    public int getSignAlgorithm() {
        return signAlgorithm;
    }

    public SignData withSignAlgorithm(int signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
        return this;
    }

    public String getAAID() {
        return aaid;
    }

    public SignData withAAID(String aaid) {
        this.aaid = aaid;
        return this;
    }

    public byte[] getKeyID() {
        return keyID;
    }

    public SignData withKeyID(byte[] keyID) {
        this.keyID = keyID;
        return this;
    }

    public byte[] getAuthenticatorNonce() {
        return authenticatorNonce;
    }

    public SignData withAuthenticatorNonce(byte[] authenticatorNonce) {
        this.authenticatorNonce = authenticatorNonce;
        return this;
    }

    public byte[] getHashedFinalChallenge() {
        return hashedFinalChallenge;
    }

    public SignData withHashedFinalChallenge(byte[] hashedFinalChallenge) {
        this.hashedFinalChallenge = hashedFinalChallenge;
        return this;
    }

    public byte[] getTransactionTextHash() {
        return transactionTextHash;
    }

    public SignData withTransactionTextHash(byte[] transactionTextHash) {
        this.transactionTextHash = transactionTextHash;
        return this;
    }

    public int getSignCounter() {
        return signCounter;
    }

    public SignData withSignCounter(int signCounter) {
        this.signCounter = signCounter;
        return this;
    }

    public byte[] getUvi() {
        return uvi;
    }

    public void setUvi(byte[] uvi) {
        this.uvi = uvi;
    }

    public SignData withUvi(byte[] uvi) {
        this.uvi = uvi;
        return this;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions leave this method without a throws clause.
     */
    @SneakyThrows
    public byte[] toTLVBytes() {
        byte[] signData = new byte[] {};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LittleEndianDataOutputStream dataOut = new LittleEndianDataOutputStream(out);
        try {
            // A null AAID becomes a zero-length record rather than being skipped, and every field
            // except uvi follows this rule. Example: a 9-byte AAID, 8-byte nonce, 32-byte
            // challenge hash, no transaction hash, 32-byte key ID, no uvi and the counter give
            // 13+9+12+36+4+36+8 = 118 bytes.
            byte[] aaidBytes = (null == this.aaid) ? new byte[0] : Convert.toUtf8(this.aaid);
            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_AAID.getTagValue());
            dataOut.writeShort(aaidBytes.length);
            dataOut.write(aaidBytes);

            // assertion info: version, authentication mode and sign algorithm
            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_ASSERTION_INFO.getTagValue());

            // Field Length 2+1+2 = 5
            dataOut.writeShort(5);

            // Version and algorithm take 2 bytes each and the mode 1, matching the length 5
            // written above; changing a width here needs that length changed too.
            dataOut.writeShort(authenticatorVersion);
            dataOut.writeByte(authenticationMode);
            dataOut.writeShort(signAlgorithm);

            byte[] authenticatorNonceBytes = (null == this.authenticatorNonce) ? new byte[0] : this.authenticatorNonce;
            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_AUTHENTICATOR_NONCE.getTagValue());
            dataOut.writeShort(authenticatorNonceBytes.length);
            dataOut.write(authenticatorNonceBytes);

            byte[] hashedFinalChallenge = (null == this.hashedFinalChallenge) ? new byte[0] : this.hashedFinalChallenge;
            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_FINAL_CHALLENGE.getTagValue());
            dataOut.writeShort(hashedFinalChallenge.length);
            dataOut.write(hashedFinalChallenge);

            byte[] transactionTextHashBytes = (null == this.transactionTextHash) ? new byte[0] : this.transactionTextHash;
            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_TRANSACTION_CONTENT_HASH.getTagValue());
            dataOut.writeShort(transactionTextHashBytes.length);
            dataOut.write(transactionTextHashBytes);

            byte[] keyIDBytes = (null == this.keyID) ? new byte[0] : this.keyID;
            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_KEYID.getTagValue());
            dataOut.writeShort(keyIDBytes.length);
            dataOut.write(keyIDBytes);

            // Unlike the other fields, a null uvi leaves no record at all.
            if (uvi != null) {
                dataOut.writeShort(Constants.UAFV1AssertionTag.AFI_USER_VERIFICATION_INDEX.getTagValue());
                dataOut.writeShort(uvi.length);
                dataOut.write(uvi);
            }

            dataOut.writeShort(Constants.UAFV1AssertionTag.TAG_COUNTERS.getTagValue());
            dataOut.writeShort(4);
            dataOut.writeInt(signCounter);

            // Closing flushes the little-endian wrapper before the bytes are taken from the
            // underlying stream.
            dataOut.close();
            signData = out.toByteArray();
        } catch (IOException e) {
            LOG.error("Failed to create TLV for Authentication SignData", e);
            throw new TLVParsingException(UAFErrorCode.PROTOCOL_TLV_PARSING_FAILED, e);
        }
        return signData;
    }

    @SneakyThrows
    public SignData fromTLVBytes(byte[] bytes) {
        // Reads little-endian to match toTLVBytes. A null array throws NullPointerException here,
        // outside the try, rather than TLVParsingException.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        short tagValue = 0;
        short tagLength = 0;
        try {
            // Each pass reads one tag, then its length and value, so each branch has to consume
            // exactly its value bytes to keep the next tag aligned.
            while (byteBuffer.hasRemaining()) {
                // get tag
                tagValue = byteBuffer.getShort();

                // get length and value
                switch (Constants.UAFV1AssertionTag.getTagForValue(tagValue).getTagValue()) {
                    case 260:
                        // Use USERVERIFICATION_INDEX Tag only if not already
                        // processed by earlier TAG ie. AFI_USER_VERIFICATION_INDEX.
                        tagLength = byteBuffer.getShort();
                        // Lengths are read as signed shorts, so a declared length above 32767
                        // comes out negative and the allocation throws, which the catch turns into
                        // TLVParsingException; every branch shares this.
                        byte[] uvIndex = new byte[tagLength];
                        byteBuffer.get(uvIndex);
                        // The value is always consumed but kept only when no index is held yet.
                        // The tag handled below therefore wins in either order, and so does a uvi
                        // set before this call.
                        if (uvi == null) {
                            uvi = uvIndex;
                        }
                        break;
                    case 259:
                        // Process Tag AFI_USER_VERIFICATION_INDEX
                        tagLength = byteBuffer.getShort();
                        byte[] uviRes = new byte[tagLength];
                        byteBuffer.get(uviRes);
                        // Always overwrites uvi, replacing any value taken from the other index
                        // tag.
                        uvi = uviRes;
                        break;
                    case 11792:
                        tagLength = byteBuffer.getShort();
                        byte[] transactionTextHash = new byte[tagLength];
                        byteBuffer.get(transactionTextHash);
                        this.transactionTextHash = transactionTextHash;
                        break;
                    case 11791:
                        tagLength = byteBuffer.getShort();
                        byte[] authenticatorNonce = new byte[tagLength];
                        byteBuffer.get(authenticatorNonce);
                        this.authenticatorNonce = authenticatorNonce;
                        break;
                    case 11790:
                        tagLength = byteBuffer.getShort();
                        byte[] assertionInfoContents = new byte[tagLength];
                        byteBuffer.get(assertionInfoContents);
                        ByteBuffer assertiontByteBuffer = ByteBuffer.wrap(assertionInfoContents).order(ByteOrder.LITTLE_ENDIAN);
                        // Check if length is the one that includes algorithm
                        if (tagLength >= 5) {
                            authenticatorVersion = assertiontByteBuffer.getShort();
                            authenticationMode = assertiontByteBuffer.get();
                            signAlgorithm = assertiontByteBuffer.getShort();
                        } else {
                            // Lengths 3 or 4 yield only version and mode and leave signAlgorithm
                            // at its prior value; the 5-byte record that toTLVBytes writes fills
                            // all three.
                            authenticatorVersion = assertiontByteBuffer.getShort();
                            authenticationMode = assertiontByteBuffer.get();
                        }
                        break;
                    case 11789:
                        tagLength = byteBuffer.getShort();
                        // The counter is read straight from the main buffer, and only when at
                        // least 4 bytes are declared.
                        if (tagLength >= 4) {
                            this.signCounter = byteBuffer.getInt();
                        }
                        break;
                    case 11787:
                        tagLength = byteBuffer.getShort();
                        byte[] aaidBytes = new byte[tagLength];
                        byteBuffer.get(aaidBytes);
                        // Decoded as UTF-8, the encoding toTLVBytes used for the AAID.
                        this.aaid = Convert.fromUtf8(aaidBytes);
                        break;
                    case 11786:
                        tagLength = byteBuffer.getShort();
                        byte[] finalChallengeHash = new byte[tagLength];
                        byteBuffer.get(finalChallengeHash);
                        this.hashedFinalChallenge = finalChallengeHash;
                        break;
                    case 11785:
                        tagLength = byteBuffer.getShort();
                        byte[] keyIDRes = new byte[tagLength];
                        byteBuffer.get(keyIDRes);
                        this.keyID = keyIDRes;
                        break;
                    default:
                        LOG.debug("Unrecognized tag in Authentication Sign Data[ " + tagValue + "]");
                        // Unknown tags are skipped by reading past their value, so parsing carries
                        // on with the next record.
                        tagLength = byteBuffer.getShort();
                        byte[] unrecognizedData = new byte[tagLength];
                        byteBuffer.get(unrecognizedData);
                        break;

                }
            }
        } catch (Exception uafEx) {
            // Any parse error, including an underflow when a declared length exceeds the bytes
            // left, is logged and rethrown as TLVParsingException with the invalid assertion code.
            LOG.error("Error parsing Authenticator Sign TLV data, ", uafEx);
            throw new TLVParsingException(UAFErrorCode.PROTOCOL_INVALID_AUTH_ASSERTION, uafEx);
        }
        return this;
    }
}
