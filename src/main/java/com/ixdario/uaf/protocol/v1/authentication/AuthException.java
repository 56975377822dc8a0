/*
 * Base exception for authentication response failures, wrapping an error code in
 * UAFProtocolException.
 */
package com.ixdario.uaf.protocol.v1.authentication;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.protocol.v1.validation.UAFProtocolException;

public class AuthException extends UAFProtocolException {
	public AuthException(IErrorCode errorCode) {
		super(errorCode);
	}
}
