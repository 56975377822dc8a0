/*
 * Maps input bytes to output bytes, such as a hash or HMAC.
 */
package com.ixdario.uaf.crypto.spi.support;

public interface ByteTransform {
    byte[] transform(byte[] input);
}
