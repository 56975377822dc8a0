/*
 * Exception on UAFException for errors while parsing TLV data. Each constructor requires an
 * IErrorCode; a message and a cause are optional and are passed on to the superclass unchanged.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class TLVParsingException extends UAFException {
    public TLVParsingException(IErrorCode ErrorCode) {
        super(ErrorCode);
    }

    public TLVParsingException(IErrorCode ErrorCode, String message) {
        super(ErrorCode, message);
    }

    public TLVParsingException(IErrorCode ErrorCode, Throwable cause) {
        super(ErrorCode, cause);
    }

    public TLVParsingException(IErrorCode ErrorCode, String message, Throwable cause) {
        super(ErrorCode, message, cause);
    }
}
