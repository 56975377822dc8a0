/*
 * Checked exception that carries an IErrorCode, built into its message and returned by
 * getErrorCode.
 */
package com.ixdario.uaf.common;

public class UAFException extends Exception {
  IErrorCode ec;

  public UAFException(IErrorCode errorCode) {
    super(errorCode.toString());
    this.ec = errorCode;
  }

  public UAFException(IErrorCode errorCode, String message) {
    // A null message counts as empty, and the text joins the code's string with no separator, so
    // "bad" is followed directly by the code.
    super((message == null ? "" : message) + errorCode.toString());
    this.ec = errorCode;
  }

  public UAFException(IErrorCode errorCode, Throwable cause) {
    super(errorCode.toString(), cause);
    this.ec = errorCode;
  }

  public UAFException(IErrorCode errorCode, String message, Throwable cause) {
    super((message == null ? "" : message) + errorCode.toString(), cause);
    this.ec = errorCode;
  }

  public IErrorCode getErrorCode() {
    return ec;
  }
}
