/*
 * Raised by FinalChallengeValidator when an app ID or facet ID check fails.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.IErrorCode;

public class FinalChallengeException extends UAFProtocolException {

    public FinalChallengeException(IErrorCode errCode) {
        super(errCode);
    }

}
