/*
 * Implements ByteTransform as one SHA-256 digest, always 32 bytes; @SneakyThrows lets
 * NoSuchAlgorithmException from getInstance escape without a throws clause.
 */
package com.ixdario.uaf.crypto.internal.handlers;

import com.ixdario.uaf.crypto.spi.support.ByteTransform;

import java.security.MessageDigest;

import lombok.SneakyThrows;

/**
 * Deterministic SHA-256 of the input.
 */
public class DefaultHashHandler implements ByteTransform {

	@SneakyThrows
	@Override
	public byte[] transform(byte[] input) {
		return MessageDigest.getInstance("SHA-256").digest(input);
	}
}
