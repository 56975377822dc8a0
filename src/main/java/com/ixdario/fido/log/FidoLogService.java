package com.ixdario.fido.log;

import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.uaf.server.ServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the FIDO logs waiting to be saved in a bounded queue of uaf.log.queue.maxsize entries.
 * FidoLogManager drains it in batches of at most uaf.log.batch.maxsize entries.
 */
@Singleton
public class FidoLogService implements FidoLogStore {

    private static final Logger LOGGER = LogManager.getLogger(FidoLogService.class);

    private final BlockingQueue<FidoLog> queue;

    private final int batchMaxsize;

    @Inject
    public FidoLogService(ServerConfig serverConfig) {
        this.queue = new ArrayBlockingQueue<FidoLog>(serverConfig.getLogQueueMaxsize());
        this.batchMaxsize = serverConfig.getLogBatchMaxsize();
    }

    /**
     * When the queue is full the log is dropped with a warning, so a request never waits here.
     */
    @Override
    public void save(FidoLog fidoLog) {
        if (!queue.offer(fidoLog)) {
            LOGGER.warn("FIDO log queue is full, log of transaction [{}] dropped", fidoLog.getTransNo());
        }
    }

    /**
     * Removes and returns up to uaf.log.batch.maxsize queued logs; empty when none is queued.
     */
    public List<FidoLog> drain() {
        List<FidoLog> batch = new ArrayList<FidoLog>();
        queue.drainTo(batch, batchMaxsize);
        return batch;
    }
}
