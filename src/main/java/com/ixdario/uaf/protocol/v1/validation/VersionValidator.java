/*
 * Accepts only a protocol version equal, by compareTo, to a default Version; otherwise it throws a
 * ValidationException with the unsupported version code.
 */
package com.ixdario.uaf.protocol.v1.validation;

import com.ixdario.uaf.protocol.v1.processor.exception.UAFErrorCode;
import com.ixdario.uaf.protocol.v1.schema.Version;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionValidator implements Validator<Version> {

    private static final Logger logger = LogManager
            .getLogger(VersionValidator.class);

    @Override
    public void validate(Version actualVersion) throws UAFProtocolException {

        // Built on each call, so the supported version is whatever the no-arg constructor sets;
        // higher and lower versions are rejected alike.
        Version expectedVersion = new Version();
        if (expectedVersion.compareTo(actualVersion) != 0) {
            logger.error("UAF Protocol version[" + actualVersion
                    + "] is not equal to the supported version["
                    + expectedVersion + "]");

            throw new ValidationException(
                    UAFErrorCode.PROTOCOL_VERSION_NOT_SUPPORTED);
        }

    }

}
