/*
 * Failure raised by the operation, version, app ID and ServerData checks.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.IErrorCode;

public class ValidationException extends UAFProtocolException {

    public ValidationException(IErrorCode errCode) {
        super(errCode);
    }
}
