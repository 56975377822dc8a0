package com.ixdario.challenge.store;

import com.ixdario.uaf.protocol.v1.schema.WhiteList;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Stores issued challenges and shared string values. init prepares challenge storage and initCache
 * value storage; CacheChallengeStore needs each before the related calls.
 */
public interface ChallengeStore {

    void init(Properties properties);

    void initCache(Properties properties);

    String getvalue(String key);

    /**
     * Returns the challenge key, or fails when the key has already been presented too often.
     */
    String put(ChallengeData challengeData);

    void putvalue(String key, HashMap<String, String> keyvaluemap);

    List<String> getvalue(String key, String... fields);

    void putString(String key, String value);

    void delete(String key);

    void shutdown();

    List<WhiteList> getWhiteList(String key);

    void setWhiteList(String key, List<WhiteList> whiteList);

    void setRedisValue(String key, int expiry, String value);

    String getRedisValue(String key);

    void setrangeRedisValue(String key, String value);

    void deleteRedisValue(String key);

    void sadd(String key, String... fields);

    Set<String> smembers(String key);

    public boolean tryGetDistributedLock(String lockKey, String requestId, int expiry);
    public boolean releaseDistributedLock(String lockKey, String requestId);
}
