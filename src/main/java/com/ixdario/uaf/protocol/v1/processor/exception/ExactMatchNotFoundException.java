/*
 * Exception on UAFException for when no exact match is found. Its four constructors differ only in
 * whether a message, a cause or both accompany the required IErrorCode, and each forwards
 * everything to the superclass.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class ExactMatchNotFoundException extends UAFException {
    public ExactMatchNotFoundException(IErrorCode ErrorCode) {
        super(ErrorCode);
    }

    public ExactMatchNotFoundException(IErrorCode ErrorCode, String message) {
        super(ErrorCode, message);
    }

    public ExactMatchNotFoundException(IErrorCode ErrorCode, Throwable cause) {
        super(ErrorCode, cause);
    }

    public ExactMatchNotFoundException(IErrorCode ErrorCode, String message, Throwable cause) {
        super(ErrorCode, message, cause);
    }
}
