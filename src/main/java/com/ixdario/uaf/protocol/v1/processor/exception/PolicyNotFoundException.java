/*
 * Exception on UAFException for a policy that cannot be found. Its constructors take a required
 * IErrorCode plus an optional message and cause, and pass them through to the superclass without
 * change.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class PolicyNotFoundException extends UAFException {

    public PolicyNotFoundException(IErrorCode ErrorCode){
        super(ErrorCode);
    }

    public PolicyNotFoundException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public PolicyNotFoundException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public PolicyNotFoundException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }
}
