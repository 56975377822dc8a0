/*
 * Single-method contract that checks one value and signals failure by throwing
 * UAFProtocolException.
 */
package com.ixdario.uaf.protocol.v1.validation;

public interface Validator<T> {

    void validate(T validatable) throws UAFProtocolException;
}
