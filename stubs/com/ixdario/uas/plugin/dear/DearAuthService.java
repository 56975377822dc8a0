/*
 * Stand-in for the outside remote voice print authentication service plugin (AAID 004A#01B1),
 * which no package registry serves. The logic is shared in
 * com.ixdario.uas.plugin.common.StoredDataAuthService.
 */
package com.ixdario.uas.plugin.dear;

import com.ixdario.uas.plugin.common.StoredDataAuthService;

/**
 * Plugin id "dear"; the data item "voiceprint" is marked persistent.
 */
public class DearAuthService extends StoredDataAuthService {

    public DearAuthService() {
        super("dear", "voiceprint");
    }
}
