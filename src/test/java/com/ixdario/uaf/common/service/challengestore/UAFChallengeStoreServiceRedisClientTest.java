/*
 * Runs the server's context listener with the store class set to
 * UAFChallengeStoreServiceRedisClient and with a sentinel on SENTINEL that watches a master on
 * MASTER, then checks the store end to end. Setup starts the redis processes and resets the test
 * database with the store settings and one white-list row. Only then does it initialize the
 * listener, which reads that configuration. The one case covers put and get of challenges, refusal
 * of replays, racing puts, plain values landing on the master, and the white list copied from the
 * database.
 */
package com.ixdario.uaf.common.service.challengestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.testsupport.RedisServers;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.ixdario.uaf.server.UAFServletContextListener;

import redis.clients.jedis.Jedis;

/**
 * The sentinel client chosen by configuration, against a redis-server master and a sentinel
 * watching it, both started here on loopback ports.
 */
public class UAFChallengeStoreServiceRedisClientTest {
    private static final int MASTER = 26400;
    private static final int SENTINEL = 26401;
    private static final UAFServletContextListener server = new UAFServletContextListener();
    private static RedisServers redis;

    @BeforeClass
    public static void startServer() throws Exception {
        redis = new RedisServers();
        redis.server(MASTER);
        // The master name given to the sentinel must match the one written to
        // uaf.challenge.store.redis.server.master.name below.
        redis.sentinel(SENTINEL, "t9master", MASTER);
        // The rows are changed before contextInitialized, which reads them when it builds the
        // store.
        TestDatabase.reset(
                "UPDATE t_uas_config SET config_value='" + UAFChallengeStoreServiceRedisClient.class.getName()
                        + "' WHERE config_ename='uaf.challenge.store.class.name'",
                "UPDATE t_uas_config SET config_value='127.0.0.1:" + SENTINEL
                        + "' WHERE config_ename='uaf.challenge.store.redis.sentinel.servers'",
                "UPDATE t_uas_config SET config_value='t9master' WHERE config_ename='uaf.challenge.store.redis.server.master.name'",
                "INSERT INTO t_white_list (wl_id, visit_address, tenant_id) VALUES ('w1', '10.0.0.7', 'tenant1')");
        server.contextInitialized(null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        try {
            // In finally, so the redis processes stop even if destroying the context throws.
            server.contextDestroyed(null);
        } finally {
            redis.close();
        }
    }

    @Test
    public void storesChallengesValuesAndWhiteListOnTheSentinelsMaster() throws Exception {
        ChallengeStore store = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        assertEquals(UAFChallengeStoreServiceRedisClient.class, store.getClass());
        UAFChallengeStoreServiceRedisClient client = (UAFChallengeStoreServiceRedisClient) store;

        UAFChallengeData challenge = new UAFChallengeData(new byte[] {1, 2, 3}, 1000L);
        String key = store.put(challenge);
        // The key that put returns must find the stored challenge again.
        assertEquals(key, client.get(key).getKey());
        try {
            store.put(new UAFChallengeData(new byte[] {1, 2, 3}, 1000L));
            fail("replayed challenge accepted");
        } catch (ChallengeStoreException e) {
            assertEquals("Possible Replay Attack", e.getCause().getMessage());
        }
        // of eight racing puts of one challenge exactly one is stored, in each of 20 rounds
        assertEquals(20, UAFChallengeStoreServiceRedisClient2Test.acceptedPutsOfRacingDuplicates(store, 20));
        // A challenge that was never put gives null, not an exception.
        assertNull(client.get(new UAFChallengeData(new byte[] {4}, 1000L).getKey()));

        store.putString("uaf.k", "v");
        assertEquals("v", store.getRedisValue("uaf.k"));
        // the values are on the master the sentinel names, in the configured database
        try (Jedis master = new Jedis("127.0.0.1", MASTER)) {
            // Without this select the get would read database 0, not the store's database.
            master.select(Integer.parseInt(TestDatabase.REDIS_DB));
            assertEquals("v", master.get("uaf.k"));
        }
        store.deleteRedisValue("uaf.k");
        // After the delete the key must read as null.
        assertNull(store.getvalue("uaf.k"));

        // the provider copied t_white_list into the store at startup
        List<WhiteList> whiteList = store.getWhiteList("uaf.whiteList");
        assertEquals(1, whiteList.size());
        // The row's visit_address and tenant_id come back as the visit address and the app id.
        assertEquals("10.0.0.7", whiteList.get(0).getVisitAddress());
        assertEquals("tenant1", whiteList.get(0).getAppID());
    }
}
