/*
 * Thrown by the assertion-level registration validators. It adds no state to
 * RegistrationBaseException, only matching constructors.
 */
package com.ixdario.uaf.protocol.v1.registration;

import com.ixdario.uaf.common.IErrorCode;

public class RegistrationException extends RegistrationBaseException {

	public RegistrationException(IErrorCode errorCode, String message) {
		super(errorCode, message);
	}

	public RegistrationException(IErrorCode errorCode) {
		super(errorCode);
	}

}
