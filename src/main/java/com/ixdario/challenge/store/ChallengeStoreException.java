/*
 * A checked exception for store failures; the two-argument constructor keeps the underlying
 * failure as its cause.
 */
package com.ixdario.challenge.store;

public class ChallengeStoreException extends Exception {

    public ChallengeStoreException() {
        super();
    }

    public ChallengeStoreException(String s) {
        super(s);
    }

    public ChallengeStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
