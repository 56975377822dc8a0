/*
 * Common base for the validation failures here, passing an error code and an optional message to
 * UAFException.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

/**
 * Base class for UAF Protocol validation exceptions.
 */
public class UAFProtocolException extends UAFException {

    public UAFProtocolException(IErrorCode ucode, String uMessage) {
        super(ucode, uMessage);
    }

    public UAFProtocolException(IErrorCode errorCode) {
        super(errorCode);
    }
}
