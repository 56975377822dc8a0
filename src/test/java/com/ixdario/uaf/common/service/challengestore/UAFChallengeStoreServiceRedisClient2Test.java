package com.ixdario.uaf.common.service.challengestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.testsupport.ProcessorInjector;
import com.ixdario.uaf.common.GuiceUtil;

public class UAFChallengeStoreServiceRedisClient2Test {
    @BeforeClass
    public static void startServer() throws Exception {
        ProcessorInjector.start();
    }

    @Test
    public void refusesTheSameChallengeTwice() throws Exception {
        ChallengeStore store = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        assertEquals(UAFChallengeStoreServiceRedisClient2.class, store.getClass());
        long now = System.currentTimeMillis();
        store.put(new UAFChallengeData(new byte[] {1, 2, 3}, now));
        try {
            store.put(new UAFChallengeData(new byte[] {1, 2, 3}, now));
            fail("replayed challenge accepted");
        } catch (ChallengeStoreException e) {
            // ProtocolProcessorBase recognises a replay by this cause message
            assertEquals("Possible Replay Attack", e.getCause().getMessage());
        }
    }
}
