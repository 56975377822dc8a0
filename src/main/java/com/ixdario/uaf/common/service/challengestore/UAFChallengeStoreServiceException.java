/*
 * Unchecked error from the challenge store service; each constructor hands its arguments to
 * UAFRuntimeException unchanged, so callers need not declare it. The provider throws it for any
 * failure while loading or initialising the store.
 */
package com.ixdario.uaf.common.service.challengestore;

import com.ixdario.uaf.common.UAFRuntimeException;

/**
 *Generic class to report run time errors in the challenge store service.
 */
public class UAFChallengeStoreServiceException extends UAFRuntimeException {


  private static final long serialVersionUID = -594688827710276233L;

  public UAFChallengeStoreServiceException() {}

  public UAFChallengeStoreServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public UAFChallengeStoreServiceException(String message) {
    super(message);
  }

  public UAFChallengeStoreServiceException(Throwable cause) {
    super(cause);
  }

}
