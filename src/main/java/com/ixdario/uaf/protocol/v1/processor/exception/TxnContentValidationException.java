/*
 * Exception on UAFException for Txn content that fails validation. Every constructor requires an
 * IErrorCode, may add a message or a cause, and forwards all of them unchanged to UAFException.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class TxnContentValidationException extends UAFException {
    public TxnContentValidationException(IErrorCode ErrorCode){
        super(ErrorCode);
    }

    public TxnContentValidationException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public TxnContentValidationException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public TxnContentValidationException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }
}
