package com.ixdario.uaf.server.registration;

import com.ixdario.uaf.protocol.v1.processor.exception.RegistrationFailedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks limit for number of registered authenticators for a user for a client.
 */
public class AuthenticatorLimitChecker {

    /**
     * Rejects the registration if the user already has authenticatorLimit or more authenticators,
     * or if adding the new ones would take the total past the limit. It never returns a value; it
     * throws RegistrationFailedException.
     */
    private static final Logger log = LogManager.getLogger(AuthenticatorLimitChecker.class);

    /**
     * Checks that the number of registered authenticators for a user for a client
     * does not exceed the allowed limit, neither now nor after the new ones are registered.
     *
     *
     * @param authenticatorsCount - count of authenticators already registered for given user and client
     * @param newAuthenticatorsCount - count of new authenticators to be registered for given user and client
     * @param authenticatorLimit - maximum allowed limit for number of authenticators registered for a user
     * @param userName - user identifier
     */
    public void checkRegistrationLimit(int authenticatorsCount, int newAuthenticatorsCount, int authenticatorLimit,
            String userName) {

        log.debug("authenticator count from database is [{}], count of authenticators to be registered is [{}] and "
                        + "authenticator limit [{}]",

                authenticatorsCount, newAuthenticatorsCount, authenticatorLimit);

        // For example, 3 registered plus 2 new gives 5. Against a limit of 4 this fails at the
        // second check, and against a limit of 5 it passes.
        int totalAuthenticatorsCount = authenticatorsCount + newAuthenticatorsCount;

        RegistrationFailedException registrationFailedException = null;
        // The stored count is checked first. A user already at or over the limit is rejected even
        // when newAuthenticatorsCount is zero.
        if (authenticatorsCount >= authenticatorLimit) {

            log.error("Registration for additional [{}] authenticators can not be completed for user [{}], given "
                            + "registered authenticators count [{}] and the allowed limit of [{}]", newAuthenticatorsCount,
                    userName, authenticatorsCount, authenticatorLimit);

            // Equal means the limit is exactly reached. Greater means the stored count already
            // overshoots the limit, and that case gets its own log line and message.
            if (authenticatorsCount == authenticatorLimit) {
                registrationFailedException = new RegistrationFailedException("Maximum limit for number of "
                        + "authenticators for this user reached.");
            } else {
                log.error("Registered authenticators count [{}] for user [{}] is already exceeding the allowed "
                                + "authenticators limit [{}]", authenticatorsCount, userName, authenticatorLimit);

                registrationFailedException = new RegistrationFailedException("Registered authenticators count for this"
                        + " user is already exceeding the allowed authenticators limit.");
            }

            throw registrationFailedException;
        } else {
            // Reached only when authenticatorsCount is below the limit. A total equal to the limit
            // is allowed.
            if (totalAuthenticatorsCount > authenticatorLimit) {

                log.error("Maximum limit for number of authenticators [{}] for user [{}] will exceed on "
                        + "completing registration.", authenticatorLimit, userName);

                registrationFailedException = new RegistrationFailedException("Maximum limit for number of "
                        + "authenticators for this user will exceed on completing registration.");
                throw registrationFailedException;
            }
        }
    }

}
