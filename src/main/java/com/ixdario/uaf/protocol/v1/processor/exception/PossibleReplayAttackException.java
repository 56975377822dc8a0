/*
 * Exception on UAFException for a suspected replay. Like the other classes in this package, it
 * forwards an IErrorCode and an optional message and cause to the superclass.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class PossibleReplayAttackException extends UAFException {
    public PossibleReplayAttackException(IErrorCode ErrorCode){
        super(ErrorCode);
    }

    public PossibleReplayAttackException(IErrorCode ErrorCode, String message){
        super(ErrorCode, message);
    }

    public PossibleReplayAttackException(IErrorCode ErrorCode, Throwable cause){
        super(ErrorCode, cause);
    }

    public PossibleReplayAttackException(IErrorCode ErrorCode, String message, Throwable cause){
        super(ErrorCode, message, cause);
    }

    /**
     * This override only calls the superclass getter, so the code returned is whatever
     * UAFException yields.
     */
    @Override
    public IErrorCode getErrorCode() {
        return super.getErrorCode();
    }
}
