/*
 * Tests the challenge store that the processor injector's provider returns, which the first case
 * checks is UAFChallengeStoreServiceRedisClient2, against redis-server processes managed by
 * RedisServers. The cases cover refusing a repeated challenge, a provider that is retried until
 * its server comes up, concurrent first gets sharing one started store, and racing puts of one
 * challenge. config copies the server's uaf.properties with another server list.
 * acceptedPutsOfRacingDuplicates is also used by the sentinel and cluster client tests.
 */
package com.ixdario.uaf.common.service.challengestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.testsupport.RedisServers;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.server.ServerConfig;

public class UAFChallengeStoreServiceRedisClient2Test {
    // an extra redis-server on a loopback port, started late by the case that needs it
    private static final int LATE = 26402;
    private static RedisServers redis;

    @BeforeClass
    public static void startServer() throws Exception {
        // The processor injector must exist before any case looks up the provider or the
        // uaf.properties it holds.
        ProcessorInjector.start();
        redis = new RedisServers();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        redis.close();
    }

    @Test
    public void refusesTheSameChallengeTwice() throws Exception {
        ChallengeStore store = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        assertEquals(UAFChallengeStoreServiceRedisClient2.class, store.getClass());
        long now = System.currentTimeMillis();
        // Same bytes and the same timestamp twice, so the second put is a replay and must fail.
        store.put(new UAFChallengeData(new byte[] {1, 2, 3}, now));
        try {
            store.put(new UAFChallengeData(new byte[] {1, 2, 3}, now));
            fail("replayed challenge accepted");
        } catch (ChallengeStoreException e) {
            // ProtocolProcessorBase recognises a replay by this cause message
            assertEquals("Possible Replay Attack", e.getCause().getMessage());
        }
    }

    @Test
    public void startsTheStoreOnTheFirstGetAfterItsServerCameUp() throws Exception {
        // The provider points at LATE, where nothing listens yet.
        Properties config = config("127.0.0.1:" + LATE);
        UAFChallengeStoreServiceProvider provider = new UAFChallengeStoreServiceProvider(config,
                GuiceUtil.getProcessorInjector().getInstance(ServerConfig.class));
        // Both gets must fail, and the success after the server is up shows that a failed start is
        // tried again and not remembered.
        for (int i = 0; i < 2; i++) {
            try {
                provider.get();
                fail("store returned while its server is down");
            } catch (UAFChallengeStoreServiceException e) {
                // the server is not up yet
            }
        }
        redis.server(LATE);
        ChallengeStore store = provider.get();
        // The started store must hold uaf.facet.id equal to the configured property.
        assertEquals(config.getProperty("uaf.facet.id"), store.getRedisValue("uaf.facet.id"));
        store.shutdown();
    }

    @Test
    public void concurrentFirstGetsAllReceiveTheStartedStore() throws Exception {
        Properties config = config("127.0.0.1:6379");
        for (int round = 0; round < 5; round++) {
            // A new provider in each round, so every round begins with a store that has not been
            // started.
            UAFChallengeStoreServiceProvider provider = new UAFChallengeStoreServiceProvider(config,
                    GuiceUtil.getProcessorInjector().getInstance(ServerConfig.class));
            ExecutorService threads = Executors.newFixedThreadPool(8);
            // All eight tasks wait here so their first gets overlap. The pool needs eight threads,
            // or the barrier would never trip.
            CyclicBarrier start = new CyclicBarrier(8);
            List<Future<String>> gets = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                gets.add(threads.submit(() -> {
                    start.await();
                    return provider.get().getRedisValue("uaf.facet.id");
                }));
            }
            for (Future<String> get : gets) {
                // get() rethrows a task's failure wrapped in ExecutionException, which fails the
                // case.
                assertEquals(config.getProperty("uaf.facet.id"), get.get());
            }
            threads.shutdown();
            // Shuts down the store the provider started, before the next round makes a new
            // provider.
            provider.get().shutdown();
        }
    }

    /** The server's store configuration with another server list. */
    private static Properties config(String servers) {
        Injector injector = GuiceUtil.getProcessorInjector();
        Properties config = new Properties();
        // Copied into a new Properties, so the server-list override leaves the injector's shared
        // instance unchanged.
        config.putAll(injector.getInstance(Key.get(Properties.class, Names.named("uaf.properties"))));
        config.setProperty("uaf.challenge.store.redis.sentinel.servers", servers);
        return config;
    }

    @Test
    public void storesAChallengeOnceWhenPutsRace() throws Exception {
        ChallengeStore store = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        // 20 rounds with exactly one accepted put each give 20. A challenge stored twice, or one
        // never stored, changes the count.
        assertEquals(20, acceptedPutsOfRacingDuplicates(store, 20));
    }

    /** Eight threads put the same new challenge at once, rounds times; the count of puts taken. */
    static int acceptedPutsOfRacingDuplicates(ChallengeStore store, int rounds) throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        try {
            int accepted = 0;
            for (int round = 0; round < rounds; round++) {
                // The round number is used as the timestamp, so each round puts a challenge that
                // was not put before.
                UAFChallengeData challenge = new UAFChallengeData(new byte[] {7, 7, 7}, round);
                // Each round gets its own barrier, as every task's await uses it once. The pool's
                // eight threads let all eight parties arrive.
                CyclicBarrier start = new CyclicBarrier(8);
                List<Future<Boolean>> puts = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    puts.add(threads.submit(() -> {
                        start.await();
                        try {
                            store.put(challenge);
                            return true;
                        } catch (ChallengeStoreException e) {
                            // A losing put must fail with the replay cause, not with another
                            // error. A failed assertion here surfaces later through put.get().
                            assertEquals("Possible Replay Attack", e.getCause().getMessage());
                            return false;
                        }
                    }));
                }
                for (Future<Boolean> put : puts) {
                    // Eight tasks per round, so a correct store adds exactly 1 per round.
                    accepted += put.get() ? 1 : 0;
                }
            }
            return accepted;
        } finally {
            // Shut down in finally, so the pool threads end even when a get throws.
            threads.shutdown();
        }
    }
}
