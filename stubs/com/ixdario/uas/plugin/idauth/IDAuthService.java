/*
 * Stand-in for the outside remote ID authentication service plugin (AAID 004A#01B2), which no
 * package registry serves. The logic is shared in
 * com.ixdario.uas.plugin.common.StoredDataAuthService.
 */
package com.ixdario.uas.plugin.idauth;

import com.ixdario.uas.plugin.common.StoredDataAuthService;

/**
 * Plugin id "idauth"; the data item "idinfo" is marked persistent.
 */
public class IDAuthService extends StoredDataAuthService {

    public IDAuthService() {
        super("idauth", "idinfo");
    }
}
