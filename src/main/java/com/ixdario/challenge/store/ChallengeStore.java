/*
 * Contract for storing challenges with retry counting, plus Redis-style string, hash and set
 * values, white lists and a simple named lock. Every method declares ChallengeStoreException to
 * report failures.
 */
package com.ixdario.challenge.store;

import com.ixdario.uaf.protocol.v1.schema.WhiteList;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface ChallengeStore {

    void init(Properties properties) throws ChallengeStoreException;

    void initCache(Properties properties) throws ChallengeStoreException;

    String getvalue(String key) throws ChallengeStoreException;

    String put(ChallengeData challengeData) throws ChallengeStoreException;

    void putvalue(String key, Map<String, String> keyvaluemap) throws ChallengeStoreException;

    /**
     * Varargs, so callers may list fields directly. In CacheChallengeStore the result keeps field
     * order and has null for missing fields.
     */
    List<String> getvalue(String key, String... fields) throws ChallengeStoreException;

    void putString(String key, String value) throws ChallengeStoreException;

    void delete(String key) throws ChallengeStoreException;

    void shutdown() throws ChallengeStoreException;

    List<WhiteList> getWhiteList(String key) throws ChallengeStoreException;

    void setWhiteList(String key, List<WhiteList> whiteList) throws ChallengeStoreException;

    /**
     * In CacheChallengeStore expiry here is in seconds, while tryGetDistributedLock takes
     * milliseconds.
     */
    void setRedisValue(String key, int expiry, String value) throws ChallengeStoreException;

    String getRedisValue(String key) throws ChallengeStoreException;

    void setrangeRedisValue(String key, String value) throws ChallengeStoreException;

    void deleteRedisValue(String key) throws ChallengeStoreException;

    void sadd(String key, String... fields) throws ChallengeStoreException;

    Set<String> smembers(String key) throws ChallengeStoreException;

    /**
     * Returns true only when the lock was taken. Release succeeds only with the same requestId.
     */
    public boolean tryGetDistributedLock(String lockKey, String requestId, int expiry) throws ChallengeStoreException;
    public boolean releaseDistributedLock(String lockKey, String requestId) throws ChallengeStoreException;
}
