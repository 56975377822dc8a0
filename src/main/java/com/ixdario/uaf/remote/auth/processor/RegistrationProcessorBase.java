/*
 * Declares a subclass of RegistrationRequestProcessor that adds nothing of its own except a
 * private logger.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.protocol.v1.processor.RegistrationRequestProcessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegistrationProcessorBase extends RegistrationRequestProcessor {
    private static final Logger logger = LogManager.getLogger(RegistrationProcessorBase.class);
}
