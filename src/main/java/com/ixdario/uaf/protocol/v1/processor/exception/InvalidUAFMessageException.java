/*
 * Exception on UAFException for a UAF message judged invalid. It offers the four usual constructor
 * forms, from the error code alone up to code, message and cause, each forwarding its arguments to
 * the superclass unchanged.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class InvalidUAFMessageException extends UAFException {

    public InvalidUAFMessageException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }

    public InvalidUAFMessageException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public InvalidUAFMessageException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public InvalidUAFMessageException(IErrorCode ErrorCode){
        super(ErrorCode);
    }
}
