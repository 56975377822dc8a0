/*
 * Rejects an operation that is null or whose ID differs from the one given at construction,
 * throwing a ValidationException with the invalid header operation code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.common.Constants.Operation;
import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationValidator implements Validator<Operation> {

    private static final Logger logger = LogManager
            .getLogger(OperationValidator.class);

    private Operation expectedOperation;

    public OperationValidator(Operation operation) {
        this.expectedOperation = operation;
    }

    @Override
    public void validate(Operation actualOperation) throws UAFProtocolException {
        // Null is tested first so getID is never called on it; otherwise only the IDs are
        // compared, so any Operation with the same ID passes.
        if (actualOperation == null
                || expectedOperation.getID() != actualOperation.getID()) {
            logger.error("Expected Op[" + expectedOperation
                    + "] didn't match with actual Op[" + actualOperation + "]");
            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_HEADER_OP_TYPE_INVALID);
        }
    }

}
