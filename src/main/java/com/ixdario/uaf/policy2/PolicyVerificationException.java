/*
 * Exception carrying an error code and optional message, thrown by the selectors and
 * CriteriaMatcher when a policy cannot be verified.
 */
package com.ixdario.uaf.policy2;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class PolicyVerificationException extends UAFException {

    public PolicyVerificationException(IErrorCode code) {
        super(code);
    }
    
    public PolicyVerificationException(IErrorCode code, String message) {
        super(code, message);
    }
}
