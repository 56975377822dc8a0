/*
 * Exception on UAFException for missing metadata. Every constructor needs an IErrorCode and may
 * add a message, a cause or both; it stores nothing itself and leaves all handling to
 * UAFException.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class MetadataNotFoundException extends UAFException {
    public MetadataNotFoundException(IErrorCode ErrorCode) {
        super(ErrorCode);
    }

    public MetadataNotFoundException(IErrorCode ErrorCode, String message) {
        super(ErrorCode, message);
    }

    public MetadataNotFoundException(IErrorCode ErrorCode, Throwable cause) {
        super(ErrorCode, cause);
    }

    public MetadataNotFoundException(IErrorCode ErrorCode, String message, Throwable cause) {
        super(ErrorCode, message, cause);
    }
}
