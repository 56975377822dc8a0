/*
 * Base exception for registration failures, carrying an error code and, through the two-argument
 * constructor, a message passed to UAFProtocolException.
 */
package com.ixdario.uaf.protocol.v1.registration;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.protocol.v1.validation.UAFProtocolException;

public class RegistrationBaseException extends UAFProtocolException {
	public RegistrationBaseException(IErrorCode errorCode, String message) {
		super(errorCode, message);
	}

	public RegistrationBaseException(IErrorCode errorCode) {
		super(errorCode);
	}

}
