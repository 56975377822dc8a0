/*
 * Exception on UAFException for a failure creating Txn content. All four constructors take the
 * IErrorCode first and forward it, with any message or cause, directly to the superclass without
 * storing anything.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class TxnContentCreationException extends UAFException {
    public TxnContentCreationException(IErrorCode ErrorCode) {
        super(ErrorCode);
    }

    public TxnContentCreationException(IErrorCode ErrorCode, String message) {
        super(ErrorCode, message);
    }

    public TxnContentCreationException(IErrorCode ErrorCode, Throwable cause) {
        super(ErrorCode, cause);
    }

    public TxnContentCreationException(IErrorCode ErrorCode, String message, Throwable cause) {
        super(ErrorCode, message, cause);
    }
}
