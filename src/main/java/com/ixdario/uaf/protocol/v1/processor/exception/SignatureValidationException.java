/*
 * Exception on UAFException for signature validation failures. The four constructors, listed from
 * fullest to barest, all require an IErrorCode and hand it, with any message and cause, to the
 * superclass.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class SignatureValidationException extends UAFException {

    public SignatureValidationException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }

    public SignatureValidationException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public SignatureValidationException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public SignatureValidationException(IErrorCode ErrorCode){
        super(ErrorCode);
    }
}
