/*
 * Base key format that parses X.509 SubjectPublicKeyInfo bytes with the JCA KeyFactory for its
 * UAFAlgkey's key algorithm. Subclasses pass their own UAFAlgkey and override toPublicKey for
 * other encodings while reusing keyType.
 */
package com.ixdario.uaf.crypto.internal.keyformat;

import com.ixdario.uaf.crypto.CryptoConstants;
import com.ixdario.uaf.crypto.spi.KeyFormat;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import lombok.SneakyThrows;

/**
 * Decodes X.509 encoded public keys using the JCE.
 */
public class X509KeyFormat implements KeyFormat {
    
    /**
     * Set once by the constructor; getFormat, getName, toString and the toPublicKey methods
     * dereference it.
     */
    protected CryptoConstants.UAFAlgkey keyType;
    
    public int getFormat() {
        return keyType.getFormat();
    }
    
    public String getName() {
        return keyType.getName();
    }
    
    @SneakyThrows
    public PublicKey toPublicKey(byte[] key, int algId) {
        /* use standard JCE key factory to parse X.509 public keys */
        KeyFactory keyFactory = KeyFactory.getInstance(keyType.getKeyAlgo());
        // algId is unused here because X.509 bytes carry their own algorithm identifier.
        return keyFactory.generatePublic(new X509EncodedKeySpec(key));
    }
    
    public X509KeyFormat(CryptoConstants.UAFAlgkey keyType) {
        super();
        this.keyType = keyType;
    }

    @Override
    public String toString() {
        return "UAFKeyFmt [getFormat()=" + getFormat() + ", getName()=" + getName() + "]";
    }
}
