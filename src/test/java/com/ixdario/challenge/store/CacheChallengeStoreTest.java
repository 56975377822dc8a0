package com.ixdario.challenge.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class CacheChallengeStoreTest {
    private final CacheChallengeStore store = new CacheChallengeStore();

    @Before
    public void init() {
        Properties props = new Properties();
        props.setProperty("uaf.facet.id", "{}");
        store.init(props);
        store.initCache(props);
    }

    @Test
    public void servesStringsHashesAndSetsLikeRedis() {
        // ServerConfig writes with putString and reads with getRedisValue
        store.putString("uaf.k", "v");
        assertEquals("v", store.getRedisValue("uaf.k"));
        store.deleteRedisValue("uaf.k");
        assertNull(store.getvalue("uaf.k"));

        Map<String, String> spec = new HashMap<String, String>();
        spec.put("json_data", "{}");
        spec.put("status", "1");
        store.putvalue("uaf.spec", spec);
        assertEquals(Arrays.asList("1", null, "{}"), store.getvalue("uaf.spec", "status", "aaid", "json_data"));
        assertEquals(Collections.singletonList(null), store.getvalue("uaf.absent", "status"));

        assertTrue(store.smembers("uaf.cache.vendor.allow.t1").isEmpty());
        store.sadd("uaf.cache.vendor.allow.t1", "a", "b", "a");
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), store.smembers("uaf.cache.vendor.allow.t1"));
    }

    @Test
    public void distributedLockHonoursOwnerAndMillisecondExpiry() throws Exception {
        assertTrue(store.tryGetDistributedLock("uaf.lock", "r1", 60000));
        assertFalse(store.tryGetDistributedLock("uaf.lock", "r2", 60000));
        assertFalse(store.releaseDistributedLock("uaf.lock", "r2"));
        assertTrue(store.releaseDistributedLock("uaf.lock", "r1"));

        assertTrue(store.tryGetDistributedLock("uaf.lock", "r2", 50));
        Thread.sleep(100);
        assertTrue(store.tryGetDistributedLock("uaf.lock", "r3", 60000));
    }
}
