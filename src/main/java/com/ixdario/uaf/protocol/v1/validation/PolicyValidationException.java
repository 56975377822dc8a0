/*
 * Raised for every rejected policy, carrying only an error code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.IErrorCode;

public class PolicyValidationException extends UAFProtocolException {

    public PolicyValidationException(IErrorCode errcode) {
        super(errcode);
    }
}
