/*
 * Periodically empties the shared FidoLogService queue into a small pool of FidoLogSaver tasks.
 * start() builds the worker pool and a single-thread scheduler whose task runs submitQueuedLogs.
 * stop() shuts the scheduler first, so no periodic drain overlaps the final one, then drains once
 * more and closes the pool. Both methods are synchronized and share the scheduler and workerPool
 * fields, which are null before start() and after stop().
 */
package com.ixdario.core.log;

import com.ixdario.fido.log.FidoLogSaver;
import com.ixdario.fido.log.FidoLogService;
import com.ixdario.uaf.protocol.v1.schema.FidoLog;
import com.ixdario.uaf.server.ServerConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves queued FIDO logs from FidoLogService to the log database. Every uaf.log.watch.ms
 * milliseconds a daemon scheduler drains the queue in batches and hands each batch to a
 * FidoLogSaver on the worker pool.
 */
@Singleton
public class FidoLogManager {

    private static final Logger LOGGER = LogManager.getLogger(FidoLogManager.class);

    /**
     * At most two batches are saved at once; further submitted batches wait in the fixed pool's
     * unbounded queue.
     */
    private static final int WORKER_THREADS = 2;

    /**
     * Used for each of the two waits in stop(), so stop() can block for about 60 seconds in all.
     */
    private static final long STOP_WAIT_SECONDS = 30;

    private final FidoLogService fidoLogService;

    private final ServerConfig serverConfig;

    private ScheduledExecutorService scheduler;

    private ExecutorService workerPool;

    @Inject
    public FidoLogManager(FidoLogService fidoLogService, ServerConfig serverConfig) {
        this.fidoLogService = fidoLogService;
        this.serverConfig = serverConfig;
    }

    public synchronized void start() {
        // This value is both the initial delay and the delay between runs. With 5000, the first
        // drain starts 5 s after start() and each later one 5 s after the previous one finishes.
        long watchMillis = serverConfig.getLogWatchMillis();
        workerPool = Executors.newFixedThreadPool(WORKER_THREADS, daemonThreads("fido-log-saver-"));
        scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads("fido-log-watch-"));
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // An exception escaping here would cancel all later runs, so it is only logged.
                try {
                    submitQueuedLogs();
                } catch (Exception e) {
                    LOGGER.error("Failed to hand FIDO logs to the savers", e);
                }
            }
        }, watchMillis, watchMillis, TimeUnit.MILLISECONDS);
        LOGGER.info("FIDO log manager started, watch interval {} ms", watchMillis);
    }

    /**
     * Stops the scheduler, saves what is still queued and shuts the worker pool down, waiting up
     * to STOP_WAIT_SECONDS for the savers to finish.
     */
    public synchronized void stop() {
        if (scheduler == null) {
            return;
        }
        try {
            scheduler.shutdown();
            scheduler.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS);
            // Picks up logs queued after the last scheduled run. It must come before
            // workerPool.shutdown(), because a shut-down pool rejects new tasks.
            submitQueuedLogs();
            workerPool.shutdown();
            if (!workerPool.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("FIDO log savers did not finish within {} seconds", STOP_WAIT_SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Interrupted while stopping the FIDO log manager", e);
        } finally {
            // Cleared even after an interrupt, so a repeated stop() returns at the null check.
            scheduler = null;
            workerPool = null;
        }
        LOGGER.info("FIDO log manager stopped.");
    }

    /**
     * Stops at the first empty drain. With 250 queued logs and a batch limit of 100, it submits
     * batches of 100, 100 and 50.
     */
    private void submitQueuedLogs() {
        List<FidoLog> batch = fidoLogService.drain();
        while (!batch.isEmpty()) {
            workerPool.submit(new FidoLogSaver(batch));
            batch = fidoLogService.drain();
        }
    }

    /**
     * Each factory has its own counter, so threads are named fido-log-saver-1, fido-log-saver-2
     * and fido-log-watch-1.
     */
    private static ThreadFactory daemonThreads(final String namePrefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, namePrefix + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
