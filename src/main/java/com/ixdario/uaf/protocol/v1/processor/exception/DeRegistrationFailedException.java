/*
 * Exception for a failed deregistration, built on UAFRuntimeException; unlike the UAFException
 * subclasses in this package, it takes no error code, only an optional message and cause.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.UAFRuntimeException;

public class DeRegistrationFailedException extends UAFRuntimeException{
    public DeRegistrationFailedException() {
    }

    public DeRegistrationFailedException(String message) {
        super(message);
    }

    public DeRegistrationFailedException(Throwable cause) {
        super(cause);
    }

    public DeRegistrationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
