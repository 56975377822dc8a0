/*
 * Runs SM2 certificate registration and authentication end to end over HTTP, against a WebApp
 * backed by a reset test database and Redis. start issues a self-signed root certificate and a
 * device certificate from freshly generated SM2 keys, seeds the tables, and caches the spec with
 * the root certificate. Each flow calls a receive endpoint for a challenge, builds TLV assertions
 * signed with chosen keys, and posts them to the matching send endpoint. Giving the wrong key to
 * one signing step makes a refused case, and DEVICE_KEY for both makes the sound one.
 */
package com.ixdario.uaf.remote.auth.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.testsupport.UafFixture;
import com.ixdario.testsupport.WebApp;
import com.ixdario.uaf.common.TLVType2;
import com.ixdario.uaf.crypto.CertUtil;
import com.ixdario.uaf.crypto.sm.SM3Utils;
import com.ixdario.util.Convert;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Certificate authentication (auth type "20") over HTTP. The authenticator holds an SM2 device key
 * whose certificate is issued by an SM2 root; the root certificate comes in through the cached
 * form of its metadata (the result of the vendor decryption, as CachedAuthenticatorSpecStore
 * caches it). Registration runs up to the vendor-signed certificate-count limit in t_dict, which
 * has no vendor-signed value here and so refuses it; authentication starts from the rows a
 * registration leaves.
 */
public class CertFlowTest {
    /**
     * AAID under which the metadata row, the seeded authenticator, the certificate row and the
     * cached spec are stored; the assertions carry it as UTF-8 bytes.
     */
    private static final String AAID = "004A#01C0";
    /**
     * Object identifiers for the SM2 curve, the SM3 digest and SM2-with-SM3 signatures, used in
     * key infos, certificates and the PKCS#10 and PKCS#7 structures.
     */
    private static final String SM2_CURVE = "1.2.156.10197.1.301";
    private static final String SM3 = "1.2.156.10197.1.401";
    private static final String SM2_WITH_SM3 = "1.2.156.10197.1.501";
    /**
     * Metadata JSON shared by the database row and the Redis copy; only the Redis copy also
     * carries the root certificate.
     */
    private static final String SPEC = "{\"authenticationAlgorithm\":7,\"publicKeyAlgAndEncoding\":256,"
            + "\"assertionScheme\":\"UAFV1TLV\",\"authenticatorVersion\":1,\"attestationTypes\":[15879]}";
    /**
     * Device fragment spliced into every context. Its device ID dev-c begins with de, the device
     * type start lists in t_dict.
     */
    private static final String DEVICE = "\"devices\":{\"deviceID\":\"dev-c\",\"deviceName\":\"Pad\","
            + "\"deviceType\":\"lenovo\",\"osType\":\"android\",\"osVersion\":\"9\"}";
    /**
     * Source for private keys and for the nonce k of each signature.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // sm2p256v1 (GB/T 32918.5)
    private static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    private static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    /**
     * Curve and generator built from the constants above; every key, point and signature in this
     * class uses them.
     */
    private static final ECCurve CURVE = new ECCurve.Fp(P, A, B);
    private static final ECPoint G = CURVE.createPoint(GX, GY);

    /**
     * Keys are new on each class load, so certificates and signatures differ from run to run.
     */
    private static final BigInteger ROOT_KEY = newKey();
    private static final BigInteger DEVICE_KEY = newKey();
    /**
     * Stored base64 in the seeded authenticator and certificate rows, and raw in the assertions.
     */
    private static final byte[] KEY_ID = "cert-key-1".getBytes(StandardCharsets.UTF_8);
    /**
     * Filled by start; rootCert is self-signed by ROOT_KEY, and deviceCert is issued by the root
     * for DEVICE_KEY.
     */
    private static byte[] rootCert;
    private static byte[] deviceCert;
    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Issuer and subject are the same name and key for the root. The device certificate's
        // serial 2 is the cert_id of the seeded t_certificate row and the serial named in the
        // PKCS#7 signer.
        rootCert = certificate(1, "CN=Test SM2 Root", ROOT_KEY, "CN=Test SM2 Root", ROOT_KEY);
        deviceCert = certificate(2, "CN=Test SM2 Root", ROOT_KEY, "CN=dev-c", DEVICE_KEY);
        // The seeded row stores the SHA-1 hex of the name, not carol itself.
        String carol = DigestUtils.sha1Hex("carol");
        String[] policy = UafFixture.policy("t8", "20", "01", "m20");
        // The database is reset and seeded before the WebApp is created.
        TestDatabase.reset(UafFixture.metadata("m20", AAID, SPEC), policy[0], policy[1],
                "INSERT INTO t_tenant_config VALUES ('t8','uaf.application.id','" + UafFixture.appId("t8") + "')",
                "INSERT INTO t_service_plugin VALUES ('spc','certifica')",
                "INSERT INTO t_plugin_argument VALUES ('spc','ca.subject','CN=Test CA')",
                // the certificate-count limit without a vendor signature
                "INSERT INTO t_dict (dt_id, dict_text) VALUES ('9803976fe6fe4a769ac1e2113b55bd7b','100*unsigned')",
                // the device types (the first two characters of a device ID) that may register
                "INSERT INTO t_dict (dt_id, dict_text) VALUES ('96c217d86408471b971e98c41a402988','de')",
                // carol's authenticator as a completed registration leaves it
                "INSERT INTO t_authenticators (auth_id,user_name,tenant_id,metadata_id,aaid,keyid,pubkey,key_format,"
                        + "sign_counter,device_id,auth_type,trans_type,status,createts,updatets) VALUES ('a20','" + carol
                        + "','t8','m20','" + AAID + "','" + Convert.toBase64(KEY_ID) + "','"
                        + Convert.toBase64(publicKey(DEVICE_KEY)) + "',256,0,'dev-c','20','01',1,NOW(),NOW())",
                "INSERT INTO t_certificate (crt_id,auth_id,keyid,cert_id,cert_text,cert_no,createts,tenant_id,device_id,"
                        + "auth_type,trans_type,aaid,is_repeat) VALUES ('c20','a20','" + Convert.toBase64(KEY_ID)
                        + "','2','cert',1,NOW(),'t8','dev-c','20','01','" + AAID + "','0')");
        app = new WebApp();
        UafFixture.trustFacets("t8");
        // Redis hash in cached spec form: the metadata row's columns, plus json_data with
        // attestationRootCertificatesStr set to the base64 root certificate. It is written with
        // hmset under the spec key for AAID.
        Map<String, String> cachedSpec = new HashMap<String, String>();
        JsonObject json = JsonParser.parseString(SPEC).getAsJsonObject();
        json.addProperty("attestationRootCertificatesStr", Convert.toBase64(rootCert));
        cachedSpec.put("json_data", json.toString());
        cachedSpec.put("metadata_id", "m20");
        cachedSpec.put("aaid", AAID);
        cachedSpec.put("description", "Test SM2 authenticator");
        cachedSpec.put("status", "1");
        try (Jedis jedis = TestDatabase.redis()) {
            jedis.hmset("uaf.challenge.store.redis.spec.aaid." + AAID, cachedSpec);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    /**
     * A device of a type not listed in t_dict is refused at /reg/receive. A forged device signature
     * and a certificate request the certificate service cannot verify are refused before the count
     * check; a sound registration passes the chain, the SM2 signature and the certificate service
     * and is refused at the count check.
     */
    @Test
    public void registrationVerifiesTheDeviceAndStopsAtTheCertificateCount() throws Exception {
        // Registration context for dave; registration takes authType as one string, while
        // authentication later takes an array.
        String context = "{\"transNo\":\"r1\",\"userName\":\"dave\",\"rf1\":\"\",\"rf2\":\"\",\"appID\":\"t8\","
                + "\"transType\":\"01\",\"authType\":\"20\",\"opType\":\"00\"," + DEVICE + "}";
        // Replacing the device ID with xx-c gives a device type that is not listed, and
        // /reg/receive already refuses it with the INVALID_CHARACTERS description.
        JsonObject otherType = post("/reg/receive", "{\"context\":" + context.replace("dev-c", "xx-c") + "}");
        assertEquals(otherType.toString(), "Parameter- deviceID is INVALID_CHARACTERS",
                otherType.get("description").getAsString());
        try (Jedis jedis = TestDatabase.redis()) {
            // In the forged case the KRD signature uses ROOT_KEY, though the device certificate
            // carries DEVICE_KEY. In the bad request the PKCS#10 is signed by ROOT_KEY. Neither
            // may succeed, and uaf.cert.auth.info staying null means both stopped before the
            // certificate-count check.
            JsonObject forged = register(context, ROOT_KEY, DEVICE_KEY);
            assertNotEquals(forged.toString(), 1200, forged.get("statusCode").getAsInt());
            JsonObject badRequest = register(context, DEVICE_KEY, ROOT_KEY);
            assertNotEquals(badRequest.toString(), 1200, badRequest.get("statusCode").getAsInt());
            assertNull(jedis.get("uaf.cert.auth.info"));

            // The sound registration reaches the count check, which leaves the t_dict value
            // 100*unsigned under uaf.cert.auth.info, and it is still refused.
            JsonObject sound = register(context, DEVICE_KEY, DEVICE_KEY);
            assertNotEquals(sound.toString(), 1200, sound.get("statusCode").getAsInt());
            assertEquals("100*unsigned", jedis.get("uaf.cert.auth.info"));
        }
        // No authenticator row besides the seeded a20 may exist after the three refused
        // registrations.
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t_authenticators WHERE auth_id<>'a20'")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    /**
     * The SM2 signature over the signed data and the certificate service's check of the PKCS#7
     * signature must both hold; then the sign counter is stored.
     */
    @Test
    public void authenticationVerifiesTheSm2SignatureAndTheSignedMessage() throws Exception {
        // Authentication context for carol, whose seeded authenticator a20 and certificate row are
        // used.
        String context = "{\"transNo\":\"a1\",\"userName\":\"carol\",\"rf1\":\"\",\"rf2\":\"\",\"appID\":\"t8\","
                + "\"transType\":\"01\",\"authType\":[\"20\"]," + DEVICE + "}";
        // In the forged case the signature over the signed data uses ROOT_KEY. With the bad
        // message, the PKCS#7 signer signature uses ROOT_KEY. Both get status 3027, and only the
        // sound attempt returns 1200.
        JsonObject forged = authenticate(context, ROOT_KEY, DEVICE_KEY);
        assertEquals(forged.toString(), 3027, forged.get("statusCode").getAsInt());
        JsonObject badMessage = authenticate(context, DEVICE_KEY, ROOT_KEY);
        assertEquals(badMessage.toString(), 3027, badMessage.get("statusCode").getAsInt());
        JsonObject sound = authenticate(context, DEVICE_KEY, DEVICE_KEY);
        assertEquals(sound.toString(), 1200, sound.get("statusCode").getAsInt());
        // The sign counter, 0 in the seeded row, must read 1 after the sound authentication.
        try (Connection c = TestDatabase.connect();
             ResultSet rs = c.createStatement().executeQuery("SELECT sign_counter FROM t_authenticators WHERE auth_id='a20'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    /** A raw r||s signature whose r or s begins with the byte 0x80 verifies by the signer's certificate. */
    @Test
    public void rawSignatureStartingWithByte80VerifiesByCertificate() {
        byte[] data = "pay 10 to bob".getBytes(StandardCharsets.UTF_8);
        byte[] sig;
        // Signs until the first byte of r or of s is 0x80; the loop stops when either is, about
        // one try in 128 on average. Such a value has its high bit set, so its DER INTEGER form
        // needs a leading zero byte.
        do {
            sig = rawSignature(DEVICE_KEY, data);
        } while (sig[0] != (byte) 0x80 && sig[32] != (byte) 0x80);
        assertTrue(CertUtil.verifySignatureByCert(deviceCert, data, sig));
    }

    /** /reg/receive, then /reg/send with the KRD signed by signKey and a PKCS#10 signed by p10Key. */
    private static JsonObject register(String context, BigInteger signKey, BigInteger p10Key) throws Exception {
        // receive must succeed; its first request supplies the header and challenge for fcParams.
        JsonObject request = firstRequest(post("/reg/receive", "{\"context\":" + context + "}"));
        String fcParams = fcParams(request);
        // KRD segments hold the AAID bytes, the SM3 hash of the base64 fcParams text, the device
        // public key, KEY_ID and four counter bytes. The public key here is always DEVICE_KEY's,
        // so only the signatures vary between cases.
        byte[] krd = tlv(0x520B, AAID.getBytes(StandardCharsets.UTF_8), 0x5203,
                SM3Utils.doSM3Hash(fcParams.getBytes(StandardCharsets.UTF_8)), 0x5217, publicKey(DEVICE_KEY),
                0x5506, KEY_ID, 0x5505, new byte[] {0, 0, 0, 1});
        // PKCS#10 for subject CN=dave over DEVICE_KEY's public key with an empty attribute set;
        // its DER info is signed by p10Key.
        CertificationRequestInfo info = new CertificationRequestInfo(new X500Name("CN=dave"), keyInfo(DEVICE_KEY),
                new DERSet());
        byte[] p10 = new CertificationRequest(info, new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_WITH_SM3)),
                new DERBitString(derSignature(p10Key, info.getEncoded(ASN1Encoding.DER)))).getEncoded(ASN1Encoding.DER);
        // The outer 0x3E01 segment holds the PKCS#10, the KRD, the raw signature and the device
        // certificate. The signature covers the whole 0x5502 segment, tag and length included, not
        // the KRD bytes alone.
        byte[] assertion = tlv(0x3E01, tlv(0x5501, p10, 0x5502, krd, 0x5503, rawSignature(signKey, tlv(0x5502, krd)),
                0x5504, deviceCert));
        return send("/reg/send", context, request, fcParams, assertion);
    }

    /** /auth/receive, then /auth/send with the signed data signed by signKey and a PKCS#7 by p7Key. */
    private static JsonObject authenticate(String context, BigInteger signKey, BigInteger p7Key) throws Exception {
        JsonObject request = firstRequest(post("/auth/receive", "{\"context\":" + context + "}"));
        String fcParams = fcParams(request);
        // Signed data has the same segments as the KRD except the public key.
        byte[] signData = tlv(0x520B, AAID.getBytes(StandardCharsets.UTF_8), 0x5203,
                SM3Utils.doSM3Hash(fcParams.getBytes(StandardCharsets.UTF_8)), 0x5506, KEY_ID, 0x5505,
                new byte[] {0, 0, 0, 1});
        byte[] message = "pay 10 to bob".getBytes(StandardCharsets.UTF_8);
        // The signer is named by the root's name and serial 2, which is the device certificate.
        // With no signed attributes given, its SM2-with-SM3 signature is taken directly over the
        // message.
        SignerInfo signer = new SignerInfo(new ASN1Integer(1),
                new IssuerAndSerialNumber(new X500Name("CN=Test SM2 Root"), BigInteger.valueOf(2)),
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3)), null,
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_WITH_SM3)),
                new DEROctetString(derSignature(p7Key, message)), null);
        // The message is embedded as data content, and the device certificate is the only entry in
        // the certificate set.
        SignedData signedData = new SignedData(new ASN1Integer(1), new DERSet(new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3))),
                new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(message)),
                new DERSet(org.bouncycastle.asn1.x509.Certificate.getInstance(deviceCert)), null, new DERSet(signer));
        byte[] p7 = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
        // The outer 0x3E02 segment holds the signed data, a raw signature over the whole 0x5507
        // segment, and the PKCS#7.
        byte[] assertion = tlv(0x3E02, tlv(0x5507, signData, 0x5303, rawSignature(signKey, tlv(0x5507, signData)),
                0x5210, p7));
        return send("/auth/send", context, request, fcParams, assertion);
    }

    /**
     * Builds the UAF response from the request's header, the fcParams and one base64 UAFV1TLV
     * assertion. The one-element list goes into uafResponse as a JSON string, while context goes
     * in as a parsed object.
     */
    private static JsonObject send(String path, String context, JsonObject request, String fcParams, byte[] assertion)
            throws Exception {
        JsonObject response = new JsonObject();
        response.add("header", request.get("header"));
        response.addProperty("fcParams", fcParams);
        JsonObject assertionJson = new JsonObject();
        assertionJson.addProperty("assertionScheme", "UAFV1TLV");
        assertionJson.addProperty("assertion", Convert.toBase64(assertion));
        JsonArray assertions = new JsonArray();
        assertions.add(assertionJson);
        response.add("assertions", assertions);
        JsonArray list = new JsonArray();
        list.add(response);
        JsonObject payload = new JsonObject();
        payload.add("context", JsonParser.parseString(context));
        payload.addProperty("uafResponse", list.toString());
        return post(path, payload.toString());
    }

    /**
     * appID comes from the request header, then the challenge and the fixture facet, serialized as
     * JSON and then base64. The same string goes into the response and, hashed with SM3, into the
     * signed data, so the two must agree.
     */
    private static String fcParams(JsonObject request) throws Exception {
        JsonObject fcParams = new JsonObject();
        fcParams.add("appID", request.getAsJsonObject("header").get("appID"));
        fcParams.add("challenge", request.get("challenge"));
        fcParams.addProperty("facetID", UafFixture.FACET);
        return Convert.toBase64(fcParams.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Tag/value pairs as little-endian TLV segments. */
    private static byte[] tlv(Object... tagsAndValues) throws Exception {
        TLVType2 tlv = new TLVType2() {
        };
        // Tags arrive boxed as Integer and are narrowed to short. Arguments must alternate tag and
        // byte[] or the casts throw, and an odd count runs past the end of the array.
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            tlv.addTLVSegment((short) (int) (Integer) tagsAndValues[i], (byte[]) tagsAndValues[i + 1]);
        }
        return tlv.getTLVBytes();
    }

    /** An X.509 certificate with an SM2 key, signed SM2-with-SM3 by the issuer key. */
    private static byte[] certificate(int serial, String issuer, BigInteger issuerKey, String subject, BigInteger key)
            throws Exception {
        AlgorithmIdentifier signAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_WITH_SM3));
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(serial));
        tbs.setSignature(signAlg);
        tbs.setIssuer(new X500Name(issuer));
        // Valid from one minute ago to one day ahead.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSubject(new X500Name(subject));
        tbs.setSubjectPublicKeyInfo(keyInfo(key));
        // The TBS structure is generated twice, once for the signed bytes and once for the
        // certificate. Both come from the same fields, so the signature matches the embedded TBS.
        byte[] tbsBytes = tbs.generateTBSCertificate().getEncoded(ASN1Encoding.DER);
        // The certificate is the DER SEQUENCE of TBS, signature algorithm and BIT STRING
        // signature.
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs.generateTBSCertificate());
        certificate.add(signAlg);
        certificate.add(new DERBitString(derSignature(issuerKey, tbsBytes)));
        return new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
    }

    private static SubjectPublicKeyInfo keyInfo(BigInteger key) {
        // ecPublicKey with the SM2 curve OID as parameter, and the 65-byte uncompressed point as
        // key bits.
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                new ASN1ObjectIdentifier(SM2_CURVE)), publicKey(key));
    }

    private static BigInteger newKey() {
        // 256 random bits reduced mod N-2 give 0..N-3, and adding one gives 1..N-2. A key of N-1
        // would make key+1 equal N, leaving sm2Sign nothing to invert.
        return new BigInteger(256, RANDOM).mod(N.subtract(BigInteger.valueOf(2))).add(BigInteger.ONE);
    }

    /** 04 || X || Y */
    private static byte[] publicKey(BigInteger key) {
        // normalize yields affine coordinates, and asUnsignedByteArray left-pads each to 32 bytes,
        // so the result is always 65 bytes.
        ECPoint point = G.multiply(key).normalize();
        byte[] out = new byte[65];
        out[0] = 4;
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, point.getAffineXCoord().toBigInteger()), 0, out, 1, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, point.getAffineYCoord().toBigInteger()), 0, out, 33, 32);
        return out;
    }

    private static byte[] rawSignature(BigInteger key, byte[] data) {
        // r and s are written as two left-padded 32-byte big-endian halves, the 64-byte form the
        // TLV assertions carry.
        BigInteger[] rs = sm2Sign(key, data);
        byte[] out = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, out, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, out, 32, 32);
        return out;
    }

    private static byte[] derSignature(BigInteger key, byte[] data) throws Exception {
        // r and s become a DER SEQUENCE of two INTEGERs, the form used by the certificates, the
        // PKCS#10 and the PKCS#7.
        BigInteger[] rs = sm2Sign(key, data);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(rs[0]));
        v.add(new ASN1Integer(rs[1]));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    /** SM2 signature (GB/T 32918.2) with SM3 and the default user ID, as SM2Utils verifies it. */
    private static BigInteger[] sm2Sign(BigInteger key, byte[] data) {
        // Z is SM3 over the ID's bit length in two bytes, the ID, a, b, Gx, Gy and the public
        // point. The 16-byte ID gives 128 bits, written as 0 then 0x80, so this encoding holds
        // only for IDs of at most 31 bytes.
        byte[] xy = java.util.Arrays.copyOfRange(publicKey(key), 1, 65);
        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        SM3Digest digest = new SM3Digest();
        digest.update((byte) 0);
        digest.update((byte) (id.length * 8));
        digest.update(id, 0, id.length);
        for (BigInteger v : new BigInteger[] {A, B, GX, GY}) {
            digest.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        digest.update(xy, 0, 64);
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        // doFinal resets the digest, so the same digest then computes e as SM3 of Z followed by
        // the data.
        digest.update(z, 0, 32);
        digest.update(data, 0, data.length);
        byte[] e = new byte[32];
        digest.doFinal(e, 0);
        // r is (e + x1) mod N from a fresh nonce k, and r of zero or r + k equal to N is retried.
        // Then s is (1 + key)^-1 times (k - r key) mod N, retried if zero.
        while (true) {
            BigInteger k = newKey();
            BigInteger r = new BigInteger(1, e).add(G.multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(N);
            if (r.signum() == 0 || r.add(k).equals(N)) {
                continue;
            }
            BigInteger s = key.add(BigInteger.ONE).modInverse(N).multiply(k.subtract(r.multiply(key))).mod(N);
            if (s.signum() != 0) {
                return new BigInteger[] {r, s};
            }
        }
    }

    private static JsonObject firstRequest(JsonObject answer) {
        // Fails with the whole answer as message unless the status is 1200. uafRequest is a JSON
        // string holding an array, whose first element is returned.
        assertEquals(answer.toString(), 1200, answer.get("statusCode").getAsInt());
        return JsonParser.parseString(answer.get("uafRequest").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static JsonObject post(String path, String body) throws Exception {
        // A body that does not start with { fails with the body as message instead of as a parse
        // error.
        String answer = app.post(path, body);
        assertTrue(answer, answer.startsWith("{"));
        return JsonParser.parseString(answer).getAsJsonObject();
    }
}
