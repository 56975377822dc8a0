package com.ixdario.uaf.crypto.internal.handlers;

import com.ixdario.uaf.crypto.CryptoConfig;

/**
 * Registered as the HMAC attribute of the crypto engine. It only keeps the configuration; nothing
 * reads it, and the constructor must not fail because that would stop initialize().
 */
public class DerivedKeyHolder {
	private final CryptoConfig config;

	public DerivedKeyHolder(CryptoConfig config) {
		this.config = config;
	}
}
