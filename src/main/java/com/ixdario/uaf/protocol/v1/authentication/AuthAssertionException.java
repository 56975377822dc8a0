/*
 * Signals a failed authentication assertion or signed-data check, carrying only an error code.
 */
package com.ixdario.uaf.protocol.v1.authentication;

import com.ixdario.uaf.common.IErrorCode;

public class AuthAssertionException extends AuthException {
	public AuthAssertionException(IErrorCode errorCode) {
		super(errorCode);
	}
}
