/*
 * Stand-in for the outside remote face print authentication service plugin (AAID 004A#01B0), which
 * no package registry serves. The logic is shared in
 * com.ixdario.uas.plugin.common.StoredDataAuthService.
 */
package com.ixdario.uas.plugin.faceprint;

import com.ixdario.uas.plugin.common.StoredDataAuthService;

/**
 * Plugin id "faceprint"; the data item "faceprint" is marked persistent.
 */
public class DefaultFaceprintAuthService extends StoredDataAuthService {

    public DefaultFaceprintAuthService() {
        super("faceprint", "faceprint");
    }
}
