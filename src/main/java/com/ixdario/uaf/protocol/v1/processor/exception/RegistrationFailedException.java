/*
 * Exception for a failed registration, built on UAFRuntimeException; its constructors carry at
 * most a message and a cause and attach no error code.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.UAFRuntimeException;

public class RegistrationFailedException extends UAFRuntimeException{

    public RegistrationFailedException() {
    }

    public RegistrationFailedException(String message) {
        super(message);
    }

    public RegistrationFailedException(Throwable cause) {
        super(cause);
    }

    public RegistrationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
