package com.ixdario.uaf.crypto;

import com.ixdario.uaf.common.UAFRuntimeException;

/**
 * Unchecked. Thrown when a key format id has no registered implementation.
 */
public class CryptoException2 extends UAFRuntimeException {

	/**
	 * Create an instance
	 */
	public CryptoException2() {
		super();
	}

	/**
	 * Creates an instance with a message
	 * @param message the detail message
	 */
	public CryptoException2(String message) {
		super(message);
	}	
}
