/*
 * Verifies and hashes through the JCA, using the algorithm names held by a UAFAlgSign.
 * verifySignature creates a Signature for the signature algorithm, initialises it with the public
 * key, feeds it the signed data and checks the signature bytes. hash uses the descriptor's hashing
 * algorithm, and suite and name come from the same descriptor. Subclasses override verification
 * for other signature encodings.
 */
package com.ixdario.uaf.crypto.internal.signature;

import com.ixdario.uaf.crypto.CryptoConstants;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.spi.SignatureAlgorithm;
import com.google.inject.Inject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signature verification algorithm backed by the JCA
 */
public class BaseSignatureAlgorithm implements SignatureAlgorithm {
    private static final Logger log = LogManager.getLogger(BaseSignatureAlgorithm.class);

    protected CryptoConstants.UAFAlgSign sign = null;
    protected CryptoEngine engine = null;

    public int getSuite() {
        return sign.getSuite();
    }

    public String getName() {
        return sign.getName();
    }

    public BaseSignatureAlgorithm(CryptoConstants.UAFAlgSign sign) {
        this.sign = sign;
    }

    /**
     * Guice calls this when an injector builds or injects the instance; a directly constructed
     * instance keeps engine null.
     */
    @Inject
    public void setCryptoEngine(CryptoEngine engine) {
        this.engine = engine;
    }

    @SneakyThrows
    public boolean verifySignature(PublicKey publicKey, byte[] signedData, byte[] signature) {
        log.info("UAFAuthAlg verifySignature start");
        long start = System.currentTimeMillis();
        Signature sig;
        sig = Signature.getInstance(sign.getSignatureAlgo());
        // initVerify must precede update and verify, as the Signature API requires; a key of the
        // wrong type throws InvalidKeyException, which Lombok rethrows unchecked.
        sig.initVerify(publicKey);
        sig.update(signedData);
        log.debug("UAFAuthAlg verifySignature time:" + (System.currentTimeMillis() - start) + " ms");
        return sig.verify(signature);
    }

    public byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(sign.getHashingAlgo());

        if (messageDigest != null)
            return messageDigest.digest(data);
        return null;
    }

    public boolean isSupported() {
        // Searches every registered provider for the signature algorithm name.
        if (Security.getAlgorithms("Signature").contains(sign.getSignatureAlgo()))
            return true;
        return false;
    }
}
