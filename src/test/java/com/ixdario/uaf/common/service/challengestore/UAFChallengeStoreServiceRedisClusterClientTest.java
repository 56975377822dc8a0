/*
 * Runs the context listener with the store class set to UAFChallengeStoreServiceRedisClusterClient
 * and the server list naming the three NODES, after RedisServers has formed them into a cluster.
 * The first case repeats the sentinel test's checks of challenges, replay refusal, racing puts,
 * plain values and the white list, reading the value back through a separate JedisCluster. The
 * second case builds its own client from uaf.properties and counts client connections on all
 * nodes, to show that shutdown releases the connections init opened.
 */
package com.ixdario.uaf.common.service.challengestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.testsupport.RedisServers;
import com.ixdario.testsupport.TestDatabase;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.ixdario.uaf.server.UAFServletContextListener;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * The cluster client chosen by configuration, against a cluster of three redis-server nodes started
 * here on loopback ports.
 */
public class UAFChallengeStoreServiceRedisClusterClientTest {
    // each node's bus port (port + 10000) stays below the ephemeral range that client sockets use
    private static final int[] NODES = {16410, 16411, 16412};
    private static final UAFServletContextListener server = new UAFServletContextListener();
    private static RedisServers redis;

    @BeforeClass
    public static void startServer() throws Exception {
        redis = new RedisServers();
        redis.cluster(NODES);
        TestDatabase.reset(
                "UPDATE t_uas_config SET config_value='" + UAFChallengeStoreServiceRedisClusterClient.class.getName()
                        + "' WHERE config_ename='uaf.challenge.store.class.name'",
                "UPDATE t_uas_config SET config_value='127.0.0.1:16410 127.0.0.1:16411 127.0.0.1:16412'"
                        + " WHERE config_ename='uaf.challenge.store.redis.sentinel.servers'",
                "INSERT INTO t_white_list (wl_id, visit_address, tenant_id) VALUES ('w1', '10.0.0.7', 'tenant1')");
        server.contextInitialized(null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        try {
            server.contextDestroyed(null);
        } finally {
            redis.close();
        }
    }

    @Test
    public void storesChallengesValuesAndWhiteListInTheCluster() throws Exception {
        ChallengeStore store = GuiceUtil.getProcessorInjector().getInstance(UAFChallengeStoreServiceProvider.class).get();
        assertEquals(UAFChallengeStoreServiceRedisClusterClient.class, store.getClass());
        UAFChallengeStoreServiceRedisClusterClient client = (UAFChallengeStoreServiceRedisClusterClient) store;

        UAFChallengeData challenge = new UAFChallengeData(new byte[] {1, 2, 3}, 1000L);
        String key = store.put(challenge);
        assertEquals(key, client.get(key).getKey());
        try {
            store.put(new UAFChallengeData(new byte[] {1, 2, 3}, 1000L));
            fail("replayed challenge accepted");
        } catch (ChallengeStoreException e) {
            assertEquals("Possible Replay Attack", e.getCause().getMessage());
        }
        // of eight racing puts of one challenge exactly one is stored, in each of 20 rounds
        assertEquals(20, UAFChallengeStoreServiceRedisClient2Test.acceptedPutsOfRacingDuplicates(store, 20));
        assertNull(client.get(new UAFChallengeData(new byte[] {4}, 1000L).getKey()));

        store.putString("uaf.k", "v");
        assertEquals("v", store.getRedisValue("uaf.k"));
        // the value is on the node that owns its slot
        try (JedisCluster cluster = new JedisCluster(new HostAndPort("127.0.0.1", NODES[0]))) {
            assertEquals("v", cluster.get("uaf.k"));
        }
        store.deleteRedisValue("uaf.k");
        assertNull(store.getvalue("uaf.k"));

        // the provider copied t_white_list into the store at startup
        List<WhiteList> whiteList = store.getWhiteList("uaf.whiteList");
        assertEquals(1, whiteList.size());
        assertEquals("10.0.0.7", whiteList.get(0).getVisitAddress());
        assertEquals("tenant1", whiteList.get(0).getAppID());
    }

    @Test
    public void shutdownClosesTheConnectionsToTheNodes() throws Exception {
        // The baseline is taken before the client exists, so only that client's own connections
        // are compared.
        int before = connections();
        UAFChallengeStoreServiceRedisClusterClient client = new UAFChallengeStoreServiceRedisClusterClient();
        client.init(GuiceUtil.getProcessorInjector().getInstance(Key.get(Properties.class, Names.named("uaf.properties"))));
        // init must have opened at least one connection to the nodes.
        assertTrue(connections() > before);
        client.shutdown();
        // Closed connections can stay listed for a short while, so this polls up to 50 times 100
        // ms, 5 seconds in all, before comparing.
        for (int i = 0; i < 50 && connections() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, connections());
    }

    /** Client connections open on the nodes, not counting the one that asks. */
    private static int connections() {
        int count = 0;
        for (int port : NODES) {
            try (Jedis node = new Jedis("127.0.0.1", port)) {
                // CLIENT LIST prints one line per connection, this Jedis included, and split drops
                // the trailing empty string. For example, 3 lines mean 2 other clients, so 1 is
                // taken off for each node.
                count += node.clientList().split("\n").length - 1;
            }
        }
        return count;
    }
}
