/*
 * Unchecked exception whose constructors pass message and cause unchanged to RuntimeException.
 */
package com.ixdario.uaf.common;

public class UAFRuntimeException extends RuntimeException {
  public UAFRuntimeException() {}

  public UAFRuntimeException(String s) {
    super(s);
  }

  public UAFRuntimeException(Throwable cause) {
    super(cause);
  }

  public UAFRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
