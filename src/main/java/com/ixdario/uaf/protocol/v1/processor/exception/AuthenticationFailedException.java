/*
 * Exception for a failed authentication, built on UAFRuntimeException; its four constructors only
 * forward an optional message and cause to the superclass and set no error code.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.UAFRuntimeException;

public class AuthenticationFailedException  extends UAFRuntimeException {

    public AuthenticationFailedException() {
    }

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(Throwable cause) {
        super(cause);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
