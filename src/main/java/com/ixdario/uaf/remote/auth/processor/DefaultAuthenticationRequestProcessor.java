/*
 * Adds nothing to AuthenticationRequestBuilder, so using this type gives the base request-building
 * behaviour without the plugin extensions that AuthenticationRequestCreator attaches.
 */
package com.ixdario.uaf.remote.auth.processor;

import com.ixdario.uaf.protocol.v1.processor.AuthenticationRequestBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultAuthenticationRequestProcessor extends AuthenticationRequestBuilder {

    private static final Logger logger = LogManager.getLogger(DefaultAuthenticationRequestProcessor.class);

}
