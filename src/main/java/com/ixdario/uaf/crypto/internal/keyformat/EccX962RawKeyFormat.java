/*
 * Rebuilds an elliptic-curve public key from a raw X9.62 point encoding. The signature algorithm
 * id picks a named curve, and that curve's domain parameters are wrapped in a Bouncy Castle spec.
 * The point bytes are decoded on the curve, and a KeyFactory for the inherited key algorithm
 * produces the PublicKey. Unknown ids, unsupported suites and unknown curves end in
 * UAFRuntimeException.
 */
package com.ixdario.uaf.crypto.internal.keyformat;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.crypto.CryptoConstants;

import java.security.KeyFactory;
import java.security.PublicKey;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Decodes raw X9.62 encoded EC public keys.
 */
public class EccX962RawKeyFormat extends X509KeyFormat {
    private static final Logger log = LogManager.getLogger(EccX962RawKeyFormat.class);

    public EccX962RawKeyFormat() {
        super(CryptoConstants.UAFAlgkey.UAF_ALG_KEY_ECC_X962_RAW);
    }    

    /**
     * Lombok rethrows checked exceptions from getInstance and generatePublic, such as
     * NoSuchAlgorithmException or InvalidKeySpecException, without declaring them.
     */
    @SneakyThrows
    @Override
    public PublicKey toPublicKey(byte[] key, int algId) {
        log.info("getKey UAFAlgKeyECCX962Raw");
        String curve = curveNameFor(algId);

        // getByName yields null for a curve name it does not know, and the else branch turns that
        // into an exception.
        X9ECParameters x9Params = SECNamedCurves.getByName(curve);

        if (null != x9Params) {
            ECParameterSpec ecSpec = new ECParameterSpec(x9Params.getCurve(), x9Params.getG(), x9Params.getN(),
                    x9Params.getH());

            // decodePoint reads the X9.62 prefix byte to tell a compressed from an uncompressed
            // encoding, and throws on a prefix or length it cannot handle.
            ECPoint parsedKey = x9Params.getCurve().decodePoint(key);
            ECPublicKeySpec keySpec = new ECPublicKeySpec(parsedKey, ecSpec);

            // A fresh BouncyCastleProvider is passed in, so the Bouncy Castle key spec is accepted
            // even when that provider is not registered globally.
            KeyFactory keyFactory = KeyFactory.getInstance(keyType.getKeyAlgo(), new BouncyCastleProvider());
            return keyFactory.generatePublic(keySpec);
        } else {
            throw new UAFRuntimeException("X9ECParameters object is null");
        }
    }
    
    /**
     * Suites 1 and 2 map to secp256r1, and 5 and 6 to secp256k1. Any other suite, or an id
     * UAFAlgSign.from cannot resolve, throws.
     */
    private String curveNameFor(int algId){
        String curve = null;
        CryptoConstants.UAFAlgSign sign = CryptoConstants.UAFAlgSign.from(algId);
        if (sign == null) {
            String msg = "Invalid authentication algorithm - " + algId;
            log.error(msg);
            throw new UAFRuntimeException(msg);
        }
        switch (sign.getSuite()) {
            case 1 :
                /* Fall through */
            case 2 :
                curve = "secp256r1";
                break;

            case 5 :
                /* Fall through */
            case 6 :
                curve = "secp256k1";
                break;

            default :
                String msg = "Invalid authentication algorithm - " + algId + " paired with " + this.toString();
                log.error(msg);

                throw new UAFRuntimeException(msg);
        }
        return curve;
    }
}
