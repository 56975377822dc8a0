/*
 * Guice provider that builds a deregistration operation header on each get(), with the injected
 * application ID, the DEL operation and a protocol version. Unlike the authentication and
 * registration headers, it attaches no server data or timestamp.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.schema.OperationHeader;
import com.ixdario.uaf.protocol.v1.schema.Version;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

public class DeregisterOperationHeaderProvider implements Provider<OperationHeader> {
    private String applicationId = null;
    /**
     * The same Version object is passed to every header built here.
     */
    private Version protocolVersion = new Version();

    @Inject
    private void setApplicationID(@Named("uaf.application.id")String applicationId) {
        this.applicationId = applicationId;
    }

    public OperationHeader buildDeregisterHeader() {
        return new OperationHeader().
                withApplicationID(applicationId).
                withOperation(Constants.Operation.DEL).
                withProtocolVersion(protocolVersion);
    }

    @Override
    public OperationHeader get() {
        return buildDeregisterHeader();
    }
}
