package com.ixdario.fido.log;

import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.google.inject.ImplementedBy;

/**
 * Accepts the FIDO log of one request. Every injection resolves to the one FidoLogService
 * singleton, so all requests share its queue.
 */
@ImplementedBy(FidoLogService.class)
public interface FidoLogStore {

    /**
     * Queues the log without blocking; FidoLogManager saves it later.
     */
    void save(FidoLog fidoLog);
}
