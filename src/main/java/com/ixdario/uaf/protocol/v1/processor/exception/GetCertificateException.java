/*
 * Exception on UAFException for a failure to get a certificate. Every constructor requires an
 * IErrorCode; the message and cause are optional, and all arguments go unchanged to UAFException.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class GetCertificateException extends UAFException {

    public GetCertificateException(IErrorCode ErrorCode){
        super(ErrorCode);
    }

    public GetCertificateException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public GetCertificateException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public GetCertificateException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }
}
