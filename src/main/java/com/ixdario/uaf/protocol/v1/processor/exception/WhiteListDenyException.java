/*
 * A UAFException subtype that adds no state. Its four constructors forward the error code, an
 * optional message and an optional cause to the matching superclass constructor, and getErrorCode
 * returns the superclass value unchanged, so its type alone sets it apart when caught.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFException;

public class WhiteListDenyException extends UAFException{

	public WhiteListDenyException(IErrorCode errorCode) {
        super(errorCode);
    }

    public WhiteListDenyException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public WhiteListDenyException(IErrorCode errorCode, Throwable e) {
        super(errorCode, e);
    }

    public WhiteListDenyException(IErrorCode errorCode, String message, Throwable e) {
        super(errorCode, message, e);
    }

    @Override
    public IErrorCode getErrorCode() {
        return super.getErrorCode();
    }
	
}
