/*
 * Stand-in for the outside plugin API class AuthServiceDataSpec, which no package registry serves.
 * Only the members the server and the stand-in plugins call.
 */
package com.ixdario.uas.plugin.authservice;

/**
 * Describes one data item id of a service; the server stores the items marked persistent.
 */
public class AuthServiceDataSpec {

    private final boolean supportPersistent;

    public AuthServiceDataSpec(boolean supportPersistent) {
        this.supportPersistent = supportPersistent;
    }

    public boolean isSupportPersistent() {
        return supportPersistent;
    }
}
