/*
 * Exception built on UAFRuntimeException that pairs an IErrorCode with a data string. The
 * three-argument constructor passes the uvi list string to the superclass as its message and keeps
 * the single uvi as data, which getData returns.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;
import com.ixdario.uaf.common.UAFRuntimeException;

public class AdditionUviException extends UAFRuntimeException {

    private String data;
    IErrorCode errorCode;

    public AdditionUviException(IErrorCode errorCode,String uviList, String uvi) {
        super(uviList);
        this.data = uvi;
        this.errorCode = errorCode;
    }
    public AdditionUviException(IErrorCode errorCode)
    {
        this.data = data;
        this.errorCode = errorCode;
    }

    public String getData() {
        return data;
    }
    public IErrorCode getErrorCode(){
        return errorCode;
    }

}
