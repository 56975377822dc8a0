/*
 * Validates an OperationHeader by running four sub-validators, built once for a given operation
 * and app key, in this order: operation type, protocol version, application ID, then ServerData.
 * Each receives its own field of the header, chosen by instanceof because the list holds
 * Validator<?>. The first failure stops the run with that validator's exception.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.Constants.Operation;
import com.ixdario.uaf.protocol.v1.schema.OperationHeader;
import com.ixdario.uaf.protocol.v1.schema.ServerChallenge;
import com.ixdario.uaf.server.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationHeaderValidator implements Validator<OperationHeader> {

    private static final Logger logger = LogManager
            .getLogger(OperationHeaderValidator.class);
    /**
     * Insertion order in the constructor is the order in which the checks run.
     */
    private List<Validator<?>> validators = new ArrayList<>();
    /**
     * Handed to the ServerDataValidator on every validate call. It must be set before validate,
     * because the ServerData nonce check reads it.
     */
    private ServerChallenge serverChallenge;

    public OperationHeaderValidator(ServerConfig serverConfig,
            Operation operation, String appKey) {
        validators.add(new OperationValidator(operation));
        validators.add(new VersionValidator());
        // The expected app ID is read from configuration once here and stored inside the
        // AppIdValidator for the life of this instance.
        validators.add(new AppIdValidator(serverConfig.getApplicationId(appKey), appKey));
        validators.add(new ServerDataValidator(serverConfig, operation));
    }

    @Override
    public void validate(OperationHeader operationHeader) throws UAFProtocolException {
        logger.info("Validating {} OperationHeader",
                operationHeader.getOperation());
        for (Validator<?> validator : validators) {
            if (validator instanceof VersionValidator) {
                ((VersionValidator) validator)
                        .validate(operationHeader.getProtocolVersion());
            } else if (validator instanceof OperationValidator) {
                ((OperationValidator) validator)
                        .validate(operationHeader.getOperation());
            } else if (validator instanceof AppIdValidator) {
                ((AppIdValidator) validator)
                        .validate(operationHeader.getApplicationID());
            } else if (validator instanceof ServerDataValidator) {
                ((ServerDataValidator) validator).setServerChallenge(serverChallenge);
                ((ServerDataValidator) validator)
                        .validate(operationHeader.getServerData());
            }
        }
    }

    public void setServerChallenge(ServerChallenge serverChallenge) {
        this.serverChallenge = serverChallenge;
    }
}
