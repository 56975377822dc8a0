package com.ixdario.uaf.crypto;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

/**
 * Wrapping of exceptions thrown in Crypto service
 */
public class CryptoException extends UAFException {
	/**
	 * There is no cause parameter; only the code and message reach UAFException.
	 */
	public CryptoException(IErrorCode code, String errMessage) {
		super(code, errMessage);
	}

}
