/*
 * Supplies OperationHeader objects through Guice: each get() builds a new header holding the
 * injected application id, the UPDATE operation and this provider's one Version object.
 */
package com.ixdario.uaf.protocol.v1.processor;

import com.ixdario.uaf.common.Constants;
import com.ixdario.uaf.protocol.v1.schema.OperationHeader;
import com.ixdario.uaf.protocol.v1.schema.Version;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

public class OperationHeaderProvider implements Provider<OperationHeader> {

    /**
     * Stays null until Guice runs the injected setter, so a header built before injection carries
     * no application id.
     */
    private String applicationId = null;
    private Version protocolVersion = new Version();


    @Inject
    private void setApplicationID(@Named("uaf.application.id") String appId){
        this.applicationId = appId;
    }


    public OperationHeader buildHeader() {

        return new OperationHeader()
                .withApplicationID(applicationId)
                .withOperation(Constants.Operation.UPDATE)
                .withProtocolVersion(protocolVersion);
    }

    @Override
    public OperationHeader get() {
        return buildHeader();
    }
}
