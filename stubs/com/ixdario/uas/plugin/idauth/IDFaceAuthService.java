/*
 * Stand-in for the outside remote ID plus face authentication service plugin (AAID 004A#01B3),
 * which no package registry serves. The logic is shared in
 * com.ixdario.uas.plugin.common.StoredDataAuthService.
 */
package com.ixdario.uas.plugin.idauth;

import com.ixdario.uas.plugin.common.StoredDataAuthService;

/**
 * Plugin id "idface"; the data item "idface" is marked persistent.
 */
public class IDFaceAuthService extends StoredDataAuthService {

    public IDFaceAuthService() {
        super("idface", "idface");
    }
}
