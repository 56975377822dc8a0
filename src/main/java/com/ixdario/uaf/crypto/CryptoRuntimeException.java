package com.ixdario.uaf.crypto;

import com.ixdario.uaf.common.UAFRuntimeException;

/**
 * Unchecked. Thrown when a key format id has no registered implementation.
 */
public class CryptoRuntimeException extends UAFRuntimeException {

	/**
	 * Create an instance
	 */
	public CryptoRuntimeException() {
		super();
	}

	/**
	 * Creates an instance with a message
	 * @param message the detail message
	 */
	public CryptoRuntimeException(String message) {
		super(message);
	}	
}
