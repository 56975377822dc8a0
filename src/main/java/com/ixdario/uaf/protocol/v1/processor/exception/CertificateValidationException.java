/*
 * Exception on UAFException for certificate validation failures. All four constructors demand an
 * IErrorCode and pass it, together with any message or cause, straight to UAFException; no state
 * is added here.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class CertificateValidationException extends UAFException {

    public CertificateValidationException(IErrorCode ErrorCode){
        super(ErrorCode);
    }

    public CertificateValidationException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public CertificateValidationException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public CertificateValidationException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }
}
