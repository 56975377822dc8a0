/*
 * Exception on UAFException for the authenticator-not-registered case. Each of its four
 * constructors takes an IErrorCode first and hands it, with an optional message and cause,
 * unchanged to the superclass; it keeps no fields of its own.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class AuthenticatorNotRegisteredException extends UAFException {

    public AuthenticatorNotRegisteredException(IErrorCode ErrorCode){
        super(ErrorCode);
    }

    public AuthenticatorNotRegisteredException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public AuthenticatorNotRegisteredException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public AuthenticatorNotRegisteredException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }
}
