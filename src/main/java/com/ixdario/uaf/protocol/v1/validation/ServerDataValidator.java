/*
 * Checks the ServerData echoed back in a response. It must be present and carry the expected
 * operation ID, and it must always name a policy. It must also name a user during registration,
 * have a timestamp inside the allowed window, and hold the same challenge bytes as the stored
 * ServerChallenge. Each failure throws a ValidationException with the ServerData validation code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.Constants.Operation;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.protocol.v1.schema.ServerData;
import com.ixdario.uaf.server.ServerConfig;
import com.google.common.base.Strings;

import java.util.Arrays;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerDataValidator implements Validator<ServerData> {

    private static final Logger logger = LogManager
            .getLogger(ServerDataValidator.class);

    private ServerConfig serverConfig;
    private Operation operation;
    /**
     * Source of the expected challenge; validate reads it with no null test, so setServerChallenge
     * must be called first.
     */
    private ServerChallenge serverChallenge;

    public ServerDataValidator(ServerConfig serverConfig, Operation operation) {
        this.serverConfig = serverConfig;
        this.operation = operation;
    }

    @Override
    public void validate(ServerData serverData) throws UAFProtocolException {
        if (serverData == null) {
            logger.error("ServerData is missing, rejecting the response.");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_SERVERDATA_VALIDATION_FAILED);
        }

        byte operationID = serverData.getOperationId();
        // Compares the configured operation's ID with the byte stored in ServerData, so data
        // issued for another operation type is rejected.
        if (operation.getID() != operationID) {
            logger.error(
                    "operationID=[{}] didn't match in Serverdata[{}]",
                    operation, operationID);
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_SERVERDATA_VALIDATION_FAILED);
        }

        // Check UserName
        String userName = serverData.getUserName();
        logger.info("username in ServerData[{}]", userName);
        // Operations are compared by name; for any operation other than registration, an empty
        // userName is accepted.
        if (operation.getName().equals(Operation.REG.getName())
                && Strings.isNullOrEmpty(userName)) {
            // userName is mandatory in case of Registration
            logger.error(
                    "username must be present in ServerData during Registration");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_SERVERDATA_VALIDATION_FAILED);
        }

        // Check Policy Name
        String policyName = serverData.getPolicyName();
        logger.info("policy name in ServerData[{}]", policyName);
        if (Strings.isNullOrEmpty(policyName)) {
            logger.error("policy must be present in ServerData");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_SERVERDATA_VALIDATION_FAILED);
        }

        // Check timestamp
        this.validateTimestamp(serverData.getTimestamp());

        // Arrays.equals compares contents, so a null received challenge fails against a non-null
        // stored one; a null stored challenge is rejected explicitly.
        byte[] challenge = serverData.getChallenge();
        byte[] challengeFromDB = serverChallenge.getChallenge();
        if (challengeFromDB == null || !Arrays.equals(challenge, challengeFromDB)) {
            logger.error(
                    "Nonce in Server Data didn't match with FCP ServerChallenge nonce");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_SERVERDATA_VALIDATION_FAILED);
        }
    }

    /**
     * Accepts timestamps from five seconds ahead of the server clock back to the full validity
     * period behind it, both ends inclusive, in milliseconds. For example, with 300 seconds of
     * validity: a value from 301 s ago gives diff 301000 and fails, while one 3 s ahead gives
     * -3000 and passes.
     */
    @SneakyThrows
    private void validateTimestamp(long timestamp) {
        final int CLOCK_SKEW = -5000; // Allowing clock skew up to 5 seconds

        long currentTime = System.currentTimeMillis();
        // The long 1000L makes the multiplication long, so a large seconds value cannot overflow
        // int.
        long validityPeriod = serverConfig
                .getChallengeValiditySeconds() * 1000L;

        long diff = (currentTime - timestamp);
        if (diff < CLOCK_SKEW || diff > validityPeriod) {
            // Rejecting the response, since the timestamp is outside the
            // allowed window
            logger.error("Timestamp verification failed in ServerData for["
                    + operation.getName() + "], current ts=[" + currentTime
                    + "], received ts=[" + timestamp + "]");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_SERVERDATA_VALIDATION_FAILED);
        }
    }

    public void setServerChallenge(ServerChallenge serverChallenge) {
        this.serverChallenge = serverChallenge;
    }
}
