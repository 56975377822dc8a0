/*
 * Exception that carries an IErrorCode plus an optional message and cause. Each of the four
 * constructors passes its arguments straight to UAFException.
 */
package com.ixdario.uaf.db;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class DbProcessorException extends UAFException {
    public DbProcessorException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public DbProcessorException(IErrorCode errorCode, String msg) {
        super(errorCode, msg);
    }

    public DbProcessorException(IErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public DbProcessorException(IErrorCode errorCode) {
        super(errorCode);
    }
}
