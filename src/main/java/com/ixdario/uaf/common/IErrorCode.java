package com.ixdario.uaf.common;

/**
 * Error code interface definition
 */
public interface IErrorCode
{
    /**
     * The error code
     * @return
     */
    public int getCode();
    
    /**
     * HTTP status code
     * @return
     */
    public int getStatusCode();
    
    /**
     * The error description
     * @return
     */
    public String getMessage();
}
