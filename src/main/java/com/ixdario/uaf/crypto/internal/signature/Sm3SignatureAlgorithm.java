/*
 * Signature-algorithm adapter that takes its suite and name from a UAFAlgSign and hashes with SM3
 * through SM3Utils rather than a JCA MessageDigest.
 */
package com.ixdario.uaf.crypto.internal.signature;

import com.ixdario.uaf.crypto.CryptoConstants;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.sm.SM3Utils;
import com.ixdario.uaf.crypto.spi.SignatureAlgorithm;
import com.google.inject.Inject;

import java.security.PublicKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Sm3SignatureAlgorithm implements SignatureAlgorithm {
    private static final Logger log = LogManager.getLogger(Sm3SignatureAlgorithm.class);

    protected CryptoConstants.UAFAlgSign sign = null;
    protected CryptoEngine engine = null;

    public int getSuite() {
        return sign.getSuite();
    }

    public String getName() {
        return sign.getName();
    }

    public Sm3SignatureAlgorithm(CryptoConstants.UAFAlgSign sign) {
        this.sign = sign;
    }

    /**
     * Guice method injection sets engine when an injector builds the instance.
     */
    @Inject
    public void setCryptoEngine(CryptoEngine engine) {
        this.engine = engine;
    }

    public boolean verifySignature(PublicKey publicKey, byte[] signedData, byte[] signature) {
        return false;
    }

    /**
     * No provider lookup happens here, so unlike the base class this hash declares no
     * NoSuchAlgorithmException.
     */
    public byte[] hash(byte[] data) {
        return SM3Utils.doSM3Hash(data);
    }

    /**
     * Reports support unconditionally, without checking any installed provider.
     */
    public boolean isSupported() {
        return true;
    }
}
