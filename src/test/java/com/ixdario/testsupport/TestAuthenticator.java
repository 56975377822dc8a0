package com.ixdario.testsupport;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.ixdario.uaf.protocol.v1.schema.ASMRegResponse;
import com.ixdario.uaf.protocol.v1.schema.ASMSignResponse;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationAssertion;
import com.ixdario.uaf.protocol.v1.schema.FinalChallengeParams;
import com.ixdario.uaf.protocol.v1.schema.KeyRegistrationData;
import com.ixdario.uaf.protocol.v1.schema.RegistrationAssertion;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.protocol.v1.schema.SignData;
import com.ixdario.uaf.protocol.v1.schema.TLSData;
import com.ixdario.util.Convert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

/**
 * A UAF authenticator played by test code: one P-256 key (raw X9.62 public key, raw ECDSA-SHA256
 * signatures, algorithm 1 / key format 0x100), surrogate basic attestation. It answers the
 * `uafRequest` strings of /reg/receive and /auth/receive with the `uafResponse` strings of /reg/send
 * and /auth/send: the request header echoed, fcParams from the request's appID and challenge and
 * the facet {@link UafFixture#FACET}, and a KRD or SignData TLV signed with {@link #signingKey}.
 */
public class TestAuthenticator {
    private static final Gson GSON = UAFSchemaBuilder.getGson();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String aaid;
    public final byte[] keyId = new byte[32];
    private final byte[] publicKey;
    /** Signs the KRD and the SignData; a test swaps in another key to forge a signature. */
    public PrivateKey signingKey;
    /** The user verification index sent with each assertion, none while null. */
    public byte[] uvi;
    /** The TLS channel binding sent in fcParams, none while null. */
    public TLSData tlsData;
    /** The sign counter of the last assertion; a test lowers it to send a counter again. */
    public int signCounter;

    public TestAuthenticator(String aaid) throws Exception {
        this.aaid = aaid;
        RANDOM.nextBytes(keyId);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) keys.getPublic();
        publicKey = new byte[65];
        publicKey[0] = 4;
        copyUnsigned(pub.getW().getAffineX(), publicKey, 1);
        copyUnsigned(pub.getW().getAffineY(), publicKey, 33);
        signingKey = keys.getPrivate();
    }

    /** A registration response to the first RegistrationRequest of a /reg/receive uafRequest. */
    public String register(String uafRequest) throws Exception {
        JsonObject request = JsonParser.parseString(uafRequest).getAsJsonArray().get(0).getAsJsonObject();
        String fcParams = fcParams(request);
        KeyRegistrationData krd = new KeyRegistrationData();
        krd.setAAID(aaid);
        krd.setAuthenticatorVersion((short) 1);
        krd.setAuthenticatonMode(Constants.AuthenticationMode.REG_MODE.getValue());
        krd.setSignAlgorithm(1);
        krd.setKeyFormat(0x100);
        krd.setHashedFinalChallenge(sha256(Convert.toUtf8(fcParams)));
        krd.setKeyID(keyId);
        krd.setRegisterCounter(1);
        krd.setPubKey(publicKey);
        krd.setUvi(uvi);
        krd.setReceivedKRDBytes(krd.toTLVBytes());
        ASMRegResponse asm = new ASMRegResponse();
        asm.setKRD(krd);
        asm.setAttestationType(Constants.AttestationType.ATTESTATION_BASIC_SURROGATE);
        asm.setSignature(sign(Constants.UAFV1AssertionTag.TAG_UAFV1_KRD, krd.getReceivedKRDBytes()));
        RegistrationAssertion assertion = new RegistrationAssertion().withKeyRegistrationDataScheme("UAFV1TLV");
        assertion.setAuthenticatorResponse(asm);
        return response(request, fcParams, GSON.toJsonTree(Collections.singletonList(assertion)).getAsJsonArray());
    }

    /** An assertion for the first AuthenticationRequest; a transaction in it is shown and confirmed. */
    public String authenticate(String uafRequest) throws Exception {
        JsonObject request = JsonParser.parseString(uafRequest).getAsJsonArray().get(0).getAsJsonObject();
        JsonArray transactions = request.getAsJsonArray("transaction");
        byte[] shown = transactions == null ? null
                : Convert.fromBase64(transactions.get(0).getAsJsonObject().get("content").getAsString());
        return authenticate(uafRequest, shown);
    }

    /** An assertion confirming the given displayed transaction content (none if null). */
    public String authenticate(String uafRequest, byte[] shownTransaction) throws Exception {
        JsonObject request = JsonParser.parseString(uafRequest).getAsJsonArray().get(0).getAsJsonObject();
        String fcParams = fcParams(request);
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        SignData signData = new SignData().withAAID(aaid).withAuthenticatorVersion((short) 1)
                .withAuthenticationMode(shownTransaction == null ? Constants.AuthenticationMode.AUTH_MODE.getValue()
                        : Constants.AuthenticationMode.TXN_MODE.getValue())
                .withSignAlgorithm(1).withAuthenticatorNonce(nonce)
                .withHashedFinalChallenge(sha256(Convert.toUtf8(fcParams)))
                .withTransactionTextHash(shownTransaction == null ? null : sha256(shownTransaction))
                .withKeyID(keyId).withUvi(uvi).withSignCounter(++signCounter);
        signData.setReceivedBytes(signData.toTLVBytes());
        ASMSignResponse asm = new ASMSignResponse();
        asm.setSignedData(signData);
        asm.setSignature(sign(Constants.UAFV1AssertionTag.TAG_UAFV1_SIGNED_DATA, signData.getReceivedBytes()));
        AuthenticationAssertion assertion = new AuthenticationAssertion().withSignDataScheme("UAFV1TLV")
                .withSignResponse(asm);
        return response(request, fcParams, GSON.toJsonTree(Collections.singletonList(assertion)).getAsJsonArray());
    }

    private String fcParams(JsonObject request) throws Exception {
        FinalChallengeParams fcp = new FinalChallengeParams()
                .withApplicationID(request.getAsJsonObject("header").get("appID").getAsString())
                .withServerChallenge(GSON.fromJson(request.get("challenge"), ServerChallenge.class))
                .withFacetID(UafFixture.FACET).withTLSData(tlsData);
        return Convert.toBase64(Convert.toUtf8(GSON.toJson(fcp)));
    }

    private static String response(JsonObject request, String fcParams, JsonArray assertions) {
        JsonObject response = new JsonObject();
        response.add("header", request.getAsJsonObject("header"));
        response.addProperty("fcParams", fcParams);
        response.add("assertions", assertions);
        JsonArray list = new JsonArray();
        list.add(response);
        return list.toString();
    }

    /** Raw r|s ECDSA-SHA256 over the TLV of the signed block, as CryptoEngine verifies algorithm 1. */
    private byte[] sign(Constants.UAFV1AssertionTag tag, byte[] value) throws Exception {
        TLVType2 tlv = new TLVType2() {
        };
        tlv.addTLVSegment(tag.getTagValue(), value);
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(signingKey);
        signature.update(tlv.getTLVBytes());
        return signature.sign();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static void copyUnsigned(BigInteger value, byte[] to, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, to, offset + 32 - length, length);
    }
}
