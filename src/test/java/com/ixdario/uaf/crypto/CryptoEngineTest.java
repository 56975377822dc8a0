/*
 * Checks that the crypto engine verifies a raw P-256 signature over a raw public key, and rejects
 * it once the signed data changes. The key pair is made with the JDK. Its public point is written
 * as a 65-byte uncompressed X9.62 key, and the JDK's DER signature is converted to 64 bytes of r
 * followed by s. put32 does the fixed-width writing for both.
 */
package com.ixdario.uaf.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.ixdario.testsupport.Shipped;
import com.ixdario.uaf.crypto.spi.support.AlgorithmNames;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Test;

public class CryptoEngineTest {

    @Test
    public void uafP256RawSignatureVerifiesAndTamperedOneDoesNot() throws Exception {
        CryptoEngine engine = Guice.createInjector(new CryptoModule(Shipped.cryptoProperties()))
                .getInstance(CryptoEngine.class);
        engine.initialize(AlgorithmNames.getNames());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = kpg.generateKeyPair();
        ECPublicKey pub = (ECPublicKey) kp.getPublic();
        byte[] rawKey = new byte[65];
        // 0x04 tags an uncompressed point: the tag comes first, X fills bytes 1 to 32 and Y bytes
        // 33 to 64.
        rawKey[0] = 4;
        put32(pub.getW().getAffineX(), rawKey, 1);
        put32(pub.getW().getAffineY(), rawKey, 33);

        byte[] signed = "signed data of an assertion".getBytes("UTF-8");
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(signed);
        // The JDK signs in DER, a SEQUENCE of two INTEGERs r and s, which are unpacked into fixed
        // 32-byte halves.
        ASN1Sequence der = ASN1Sequence.getInstance(s.sign());
        byte[] raw = new byte[64];
        put32(ASN1Integer.getInstance(der.getObjectAt(0)).getValue(), raw, 0);
        put32(ASN1Integer.getInstance(der.getObjectAt(1)).getValue(), raw, 32);

        // suite 0x0001 ECDSA secp256r1 SHA-256 raw, key format 0x0100 raw X9.62
        assertTrue(engine.verifySignature(0x100, rawKey, 1, signed, raw));
        // One changed bit of the data must make the same signature fail.
        signed[0] ^= 1;
        assertFalse(engine.verifySignature(0x100, rawKey, 1, signed, raw));
    }

    /**
     * Right-aligns a non-negative value in 32 bytes. toByteArray can give 33 bytes, with a sign
     * byte that is dropped, or fewer than 32, left-padded with zeros. For example, 31 bytes are
     * copied to offset+1.
     */
    private static void put32(BigInteger v, byte[] out, int offset) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, offset + 32 - n, n);
    }
}
