/*
 * Keeps authentication challenges in Redis through a Jedis connection pool and treats a second
 * write of the same challenge key as a replay. It also offers plain string, hash, set and
 * white-list helpers and a lock that can be shared across processes. init must run before any
 * other call: it reads the properties, fills the pool config by reflection, builds the pool and
 * pings the server. Every operation borrows one connection from the pool and gives it back in
 * finally, or hands it back as broken when the connection fails. The static fields are shared by
 * every instance, so the most recent init sets expiry, timeout, encryption and database for all of
 * them.
 */
package com.ixdario.uaf.common.service.challengestore;

import com.ixdario.challenge.store.ChallengeData;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.spi.support.DataCipher;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.ixdario.util.Convert;
import com.ixdario.util.TextUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.SafeEncoder;

/**
 * This class acts as a client for RedisStore challenge store cache service.
 *
 */
public class UAFChallengeStoreServiceRedisClient2 implements ChallengeStore {
    private static final Logger LOG = LogManager.getLogger(UAFChallengeStoreServiceRedisClient2.class);

    /**
     * Challenge lifetime in seconds, set by init. put multiplies it by 1000 for a millisecond TTL,
     * while update passes it as seconds to SETEX, so both give the same lifetime.
     */
    private static int expireDuration = 0;
    /**
     * Read in seconds but held in milliseconds after init, because the pool constructor receives
     * this value.
     */
    private static int jedisClientTimeout = 0;
    /**
     * The same flag decides whether put and update encrypt and whether get decrypts. Entries
     * written under one setting cannot be read back under the other.
     */
    private static boolean shouldEncryptChallengeData = false;
    /**
     * Success reply of Redis write commands. verifyReturnStatus compares it without regard to
     * case; update compares it exactly.
     */
    private static final String STATUS_OK = "OK";
    /**
     * Only checked to be non-empty in verifyProperties and logged. The pool is built from the
     * first sentinel entry, not from this name.
     */
    private static String redisServerMaster = null;
    /**
     * Redis database index handed to the pool, so every key this class touches lives in that
     * database.
     */
    private static int database = 0;

    /**
     * Stays null until init runs. put, get and update refuse to work while it is null, which makes
     * it the marker that init has happened.
     */
    private CryptoEngine cryptoEngine = null;
    /**
     * Null before init and after shutdown. verifyResource(pool) turns any use in that state into a
     * ChallengeStoreException.
     */
    private JedisPool pool = null;
    /**
     * init passes this to the pool exactly as read from the property. decryptMasterPassword
     * replaces it with the decrypted text.
     */
    private String redisServerMasterPwd = null;
    private JedisPoolConfig poolConfig = null;
    /**
     * Encrypts challenge bytes in put and update and decrypts them in get when
     * shouldEncryptChallengeData is true.
     */
    private DataCipher serverDataCipherHandler = null;
    private DataCipher passwordCipherHandler = null;
    /**
     * Prepended to the capitalised last segment of a pool-config property key to form a setter
     * name.
     */
    private static final String METHOD_NAME_PREFIX = "set";
    /**
     * Separates entries in the sentinel server list; init only reads the first entry.
     */
    private static final String SEPERATOR = " ";

    private static final String LOCK_SUCCESS = "OK";
    /**
     * Redis SET option: write only if the key is absent. Used by put and tryGetDistributedLock.
     */
    private static final String SET_IF_NOT_EXIST = "NX";
    /**
     * Redis SET option: the expiry that follows is given in milliseconds.
     */
    private static final String SET_WITH_EXPIRE_TIME = "PX";
    /**
     * The release script returns the count from DEL, so 1 means the lock key was removed.
     */
    private static final Long RELEASE_SUCCESS = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public void init(Properties properties) {
        LOG.debug(" Initializing the Challenge store (redis client)");

        // Any failure below becomes a ChallengeStoreException. That includes NumberFormatException
        // from a missing or non-numeric property, because Integer.parseInt rejects null.
        try {

            if (properties == null) {
                LOG.error(" Input properties cannot be null");
                throw new ChallengeStoreException(" Input properties cannot be null");
            }

            // The crypto engine and both ciphers are fetched once. A repeated init keeps the ones
            // it already has.
            if (cryptoEngine == null) {
                LOG.debug(" Initializing the crypto engine");
                cryptoEngine = GuiceUtil.getProcessorInjector().getInstance(CryptoEngine.class);
                serverDataCipherHandler = cryptoEngine.getServerDataCipherHandler();
                passwordCipherHandler = cryptoEngine.getDatabasePasswordCipherHandler();
            }

            // Built first because verifyProperties checks this field.
            poolConfig = getJedisPoolConfigProperties(properties);
            expireDuration =
                    Integer.parseInt(properties.getProperty("uaf.challenge.validity.seconds"));
            redisServerMaster = properties.getProperty("uaf.challenge.store.redis.server.master.name");
            jedisClientTimeout =
                    Integer.parseInt(properties.getProperty("uaf.challenge.store.redis.client.request.timeout.seconds"));
            // Seconds become milliseconds, for example 5 seconds becomes 5000.
            jedisClientTimeout = jedisClientTimeout * 1000;
            redisServerMasterPwd =
                    properties.getProperty("uaf.challenge.store.redis.server.encrypted.password");
            database =
                    Integer.parseInt(properties.getProperty("uaf.challenge.store.redis.server.database.number"));
            shouldEncryptChallengeData =
                    Boolean.parseBoolean(properties.getProperty("uaf.challenge.store.redis.server.should.encrypt.data"));
            String sentinelservers =
                    properties.getProperty("uaf.challenge.store.redis.sentinel.servers");
            // Only the first space-separated entry is used, split at ':'. For example,
            // "hostA:26379 hostB:26379" gives host "hostA" and port 26379.
            String[] sentinels = sentinelservers.split(SEPERATOR);
            String[] hostport = sentinels[0].split(":");
            // Runs after the fields are assigned, because it checks poolConfig and
            // redisServerMaster as well as the raw sentinel property.
            verifyProperties(properties);

            // A repeated init releases the pool it replaces.
            if (pool != null) {
                pool.destroy();
            }
            // A blank password becomes null, so the pool connects without authenticating.
            if (!TextUtil.isBlank(redisServerMasterPwd)) {
                pool = new JedisPool(poolConfig, hostport[0], Integer.parseInt(hostport[1]),
                        jedisClientTimeout, redisServerMasterPwd, database);

            } else {
                pool = new JedisPool(poolConfig, hostport[0], Integer.parseInt(hostport[1]),
                        jedisClientTimeout, null, database);

            }

            // A bad host, port, password or database then makes init fail, instead of surfacing on
            // the first challenge request.
            testConnection();

            LOG.info("Initialized the jedis client pool successfully. ");
            LOG.info(
                    "Initialized the jedis client pool with following cofiguration : \n redisServerMaster : {}  \n sentinelServerList : {} \n database : {}\n timeout : {} \n shouldEncryptChallengeData : {}\n expiration : {} ",
                    redisServerMaster,
                    sentinelservers,
                    database,
                    jedisClientTimeout,
                    shouldEncryptChallengeData,
                    expireDuration);

        }
        catch (Exception e) {
            LOG.error("Unable to initialize the challenge store service. ",e);
            // The cause is appended only as text, so its stack trace appears only in the log line
            // above.
            throw new ChallengeStoreException("Failed to init the challenge store service : " + e);
        }
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public void initCache(Properties properties) {
        Jedis jedisresource = null;

        try {
            LOG.debug("facet.id verify resources");
            // Checking the pool first makes a call before init fail with ChallengeStoreException
            // rather than a NullPointerException.
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Copies the uaf.facet.id property under a fixed plain-text key, and the reply must be
            // OK. A missing property throws NullPointerException from toString, which this catch
            // does not wrap.
            verifyReturnStatus(jedisresource.set("uaf.facet.id",
                    properties.getProperty("uaf.facet.id").toString()));

        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                // A failed connection goes back as broken so the pool discards it. Nulling the
                // variable keeps the finally block from returning it a second time.
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }

    }

    /**
     * Base64-decodes the stored password, decrypts it with the database password cipher and
     * decodes the result as UTF-8. Because it overwrites redisServerMasterPwd with the result, it
     * can only run once per value read from the property.
     */
    private String decryptMasterPassword() {
        try {
            if (passwordCipherHandler == null) {
                throw new UAFRuntimeException(
                        "Cipher handler is not initialized.");
            }
            redisServerMasterPwd =
                    Convert.fromUtf8(passwordCipherHandler.decrypt(Convert.fromBase64(redisServerMasterPwd)));
            return redisServerMasterPwd;
        }
        catch (Exception e) {
            LOG.error("Failed to decrypt the redis server master password.", e);
            throw new UAFRuntimeException("Failed to decrypt the redis server master password.", e);
        }
    }

    @Override
    @SneakyThrows
    public String put(ChallengeData challengeData) {

        Jedis jedis = null;

        try {

            if (challengeData == null) {
                // Thrown inside the try, so the generic catch below wraps it once more as "Unable
                // to put ChallengeData".
                throw new ChallengeStoreException("Unable to perform put operation, input data is NULL");
            }

            if (cryptoEngine == null) {
                throw new ChallengeStoreException(
                        "ChallengeStore service crypto is not initialized correctly, data:" + challengeData);
            }

            String challenge = challengeData.getKey();

            byte[] cipherBytes = null;
            byte[] byteData = null;

            LOG.debug("verify resources");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // Keys are stored as Java-serialized String bytes, not plain text. get, update and
            // delete serialize the same way to reach the same entry, and the plain-string helpers
            // cannot see these entries.
            byte[] byteKey = SerializationUtils.serialize(challenge);
            LOG.debug("Fetching data using key={}", challenge);

            // First replay check: a challenge key already present, and not yet expired, is refused
            // before any write.
            if (jedis.get(byteKey) != null) {
                LOG.error("Key : {}  already exists, considering it Replay Attack", challenge);
                throw new ChallengeStoreException("Possible Replay Attack");
            }

            LOG.debug("Following key does NOT exist in the cache : {}", challenge);
            // The whole ChallengeData object is serialized, so it and everything it holds must be
            // Serializable.
            byteData = SerializationUtils.serialize(challengeData);

            if (shouldEncryptChallengeData) {
                LOG.debug("Wrapping the challenge data : ");
                cipherBytes = serverDataCipherHandler.encrypt(byteData);
            } else {
                LOG.debug("Do not wrap the challenge data : ");
                cipherBytes = byteData;
            }

            // The TTL is expireDuration seconds, taken from uaf.challenge.validity.seconds. NX
            // stores the value only while the key is absent, so of two puts that both passed the
            // check above only one is stored; the other gets no reply and is a replay too.
            String reply = jedis.set(byteKey, cipherBytes, SafeEncoder.encode(SET_IF_NOT_EXIST),
                    SafeEncoder.encode(SET_WITH_EXPIRE_TIME), expireDuration * 1000L);
            // A null reply means NX refused the write because another put stored the key first.
            if (reply == null) {
                LOG.error("Key : {}  already exists, considering it Replay Attack", challenge);
                throw new ChallengeStoreException("Possible Replay Attack");
            }
            // Rejects any non-null reply other than OK.
            verifyReturnStatus(reply);

        } catch (JedisConnectionException jce) {

            LOG.error("Unable to connect to redis server:", jce);
            if (jedis != null) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        } catch (JedisException je) {

            LOG.error("Unable to perform operation on ChallengeData from cache with ChallengeData : {}",
                    challengeData, je);
            throw new ChallengeStoreException("Unable to perform operation, put ChallengeData:" + challengeData, je);

        } catch (Exception e) {
            LOG.error("Unable to put ChallengeData: {}", challengeData, e);
            throw new ChallengeStoreException("Unable to put ChallengeData:" + challengeData, e);
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }

        // Returns the key in its unserialized form, the same value callers later pass to get or
        // delete.
        return challengeData.getKey();
    }

    @Override
    @SneakyThrows
    public void putvalue(String key, Map<String, String> map) {

        Jedis jedisresource = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Writes each map entry as a field of the hash at this plain key, and HMSET must
            // answer OK. Only connection failures are wrapped here; other Jedis errors propagate
            // unchanged.
            verifyReturnStatus(jedisresource.hmset(key, map));

        }
        catch (JedisConnectionException jce) {

            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public List<String> getvalue(String key,String[] fields) {
        Jedis jedisresource = null;

        try {
            LOG.debug("redis get map value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // HMGET returns one value per requested field in the same order, with null for fields
            // that are absent. The finally block still returns the connection after this return.
            return jedisresource.hmget(key,fields);
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public void putString(String key, String value) {

        Jedis jedisresource = null;

        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Plain-string SET with no expiry that overwrites any existing value; the reply must
            // be OK.
            verifyReturnStatus(jedisresource.set(key, value));

        }
        catch (JedisConnectionException jce) {

            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public ChallengeData get(String key) {

        Jedis jedis = null;
        ChallengeData data = null;
        byte[] byteData = null;
        byte[] storedBytesData = null;

        try {
            if (key == null) {
                throw new ChallengeStoreException("Unable to get ChallengeData, input key is NULL");
            }

            if (cryptoEngine == null) {
                throw new ChallengeStoreException(
                        "ChallengeStore service crypto is not initialized correctly, key:" + key);
            }

            LOG.debug("verify resources");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            LOG.debug("Fetching data using key = {}", key);
            // Serializing the key the same way as put is what lets this lookup find entries
            // written there.
            storedBytesData = jedis.get(SerializationUtils.serialize(key));

            // A missing or expired key leaves data null, so the caller gets null rather than an
            // exception.
            if (storedBytesData != null) {
                if (shouldEncryptChallengeData) {
                    // Decryption only succeeds if the entry was written while the same encryption
                    // setting was in force.
                    byteData = serverDataCipherHandler.decrypt(storedBytesData);
                } else {
                    byteData = storedBytesData;
                }
                // Java deserialization of the stored bytes. Class or format mismatches are caught
                // below and rewrapped.
                data = SerializationUtils.deserialize(byteData);
            }

        } catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server: ", jce);
            if (jedis != null) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        } catch (JedisException je) {
            LOG.error("Unable to perform operation on ChallengeData from cache with key : {}", key, je);
            throw new ChallengeStoreException("Following exception occured when performing the operation  Key=" + key,
                    je);

        } catch (Exception e) {
            // Only the key is logged here. The cause is chained into the thrown exception instead.
            LOG.error("Unable to get ChallengeData from cache with key : {}", key);
            throw new ChallengeStoreException("Unable to get ChallengeData from cache with Key=" + key, e);

        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
        return data;
    }

    @SneakyThrows
    public HashMap<String,String> getFacetIds(String key) {
        Jedis jedisresource = null;

        try {
            LOG.debug("facet.id getFacetIds");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // HGETALL returns every field and value of the hash at this plain key; an absent key
            // yields no entries.
            return (HashMap<String,String>) jedisresource.hgetAll(key);
        }
        catch (JedisConnectionException jce) {

            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public String getvalue(String key) {
        Jedis jedisresource = null;
        try {
            LOG.debug("redis getvalue :{}",key);
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Reads a plain-string key. It cannot find challenges written by put, whose keys are
            // serialized bytes.
            return jedisresource.get(key);
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @SneakyThrows
    public String update(ChallengeData challengeData) {
        Jedis jedis = null;
        try {
            if (challengeData == null) {
                throw new ChallengeStoreException("Unable to update, input data is NULL");
            }

            if (cryptoEngine == null) {
                throw new ChallengeStoreException(
                        "ChallengeStore service crypto is not initialized correctly, data:" + challengeData);
            }

            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // Unlike put there is no replay check, so an existing entry is overwritten and its TTL
            // restarted.
            byte[] byteData = SerializationUtils.serialize(challengeData);

            byte[] byteKey = SerializationUtils.serialize(challengeData.getKey());
            // WATCH answers OK. The watched key makes the MULTI/EXEC below abort if another client
            // changes the key before EXEC runs.
            verifyReturnStatus(jedis.watch(byteKey));
            byte[] result = jedis.get(byteKey);

            // A missing key is not an error; the transaction below inserts it.
            if (result == null) {
                LOG.debug("Inserting the following key : {}, as it does not exist : ", challengeData.getKey());
            }

            byte[] cipherData = null;
            if (shouldEncryptChallengeData) {
                cipherData = serverDataCipherHandler.encrypt(byteData);
            } else {
                cipherData = byteData;
            }

            LOG.debug("Beginning the transaction on the key {}", challengeData.getKey());
            Transaction t = jedis.multi();
            // SETEX is queued inside the transaction and takes seconds, so expireDuration needs no
            // conversion here.
            Response<String> transResponse = t.setex(byteKey, expireDuration, cipherData);
            LOG.debug(" returned response : {}", transResponse.toString());

            List<Object> response = t.exec();
            // The transaction must yield exactly one reply equal to OK. Any other outcome,
            // including an aborted transaction after the watched key changed, is reported as a
            // failure.
            if (response == null || response.size() != 1 || !response.get(0).equals(STATUS_OK)) {
                LOG.debug(" Unable to set the key-value pair in jedis transaction, key : {}", challengeData.getKey());
                throw new ChallengeStoreException("Unable to set the key : " + challengeData.getKey());
            }

            LOG.debug(" successfully updated the following key : {} ", challengeData.getKey());

        } catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedis != null) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        } catch (JedisException je) {
            // The JedisException is chained into the thrown exception but is not passed to the log
            // call.
            LOG.error("Unable to perform operation on ChallengeData from cache with ChallengeData : {}", challengeData);
            throw new ChallengeStoreException("Unable to perform operation, put ChallengeData:" + challengeData, je);

        } catch (Exception e) {
            LOG.error("Unable to update ChallengeData: {} ", challengeData, e);
            throw new ChallengeStoreException("Unable to update ChallengeData:" + challengeData, e);

        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
        return challengeData.getKey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public void delete(String key) {

        Jedis jedis = null;
        try {

            LOG.debug(" Deleting the following key : {} ", key);

            // Empty keys are rejected as well as null ones, unlike get, which only rejects null.
            if (key == null || key.isEmpty()) {
                throw new ChallengeStoreException("Unable to delete, input key is NULL or empty");
            }

            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // Serialized like put's key, so this removes the challenge entry written there.
            byte[] byteKey = SerializationUtils.serialize(key);

            Long returnVal = jedis.del(byteKey);

            // Deleting an absent or already-expired key is only logged, never thrown.
            if (returnVal == null || returnVal == 0) {
                LOG.debug("Unable to delete the key; the key does not exist : {}, returnVal : {}", key, returnVal);
            } else {
                LOG.debug(" successfully deleted the key : {}, returnVal : {}", key, returnVal);
            }

        } catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server: ", jce);
            if (jedis != null) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        } catch (JedisException je) {
            LOG.error("Unable to perform operation on ChallengeData from cache with key : {}", key, je);
            throw new ChallengeStoreException("Following exception occured when performing the operation  Key=" + key,
                    je);

        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void shutdown() {
        // Synchronized, and nulling the pool afterwards makes later calls fail in verifyResource
        // until init builds a new one.
        if (pool != null) {
            LOG.debug(" Clearing off the Connection Pool resource");
            pool.destroy();
            pool = null;
        }
        LOG.info(" Shutdown complete for Jedis Connection Pool resources.");
    }

    /**
     * Test connection with the redis data store (with PING). This test will ensure the jedis
     * client pool is initialized correctly.
     */
    @SneakyThrows
    private void testConnection() {
        Jedis jedis = null;
        try {
            LOG.debug(" Testing connection to the redis database ");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // The PING reply is only logged; a failed connection is detected through the
            // exceptions below.
            String results = jedis.ping();
            LOG.debug("Return result of test connection with Redis server using PING : {}", results);
        } catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server: {}", jce);
            if (jedis != null) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        } catch (JedisException je) {
            LOG.error("Unable to  perform operation: ", je);
            throw new ChallengeStoreException("Unable to perform operation");

        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Verifies the resource generated out of jedis pool. If it is found as null, throw a Challenge
     * store exception.
     *
     * @param resource
     */
    @SneakyThrows
    private static <T> void verifyResource(T resource) {
        // Generic so the same check serves both the pool and a borrowed connection.
        if (resource == null) {
            LOG.error("Unable to allocate a connection pool resource");
            throw new ChallengeStoreException("Unable to allocate a connection pool resource");
        }
    }

    /**
     * Verify the status with returned while performing the operation. This only handles the action
     * which returns "OK" in success.
     *
     * @param actionStatus
     */
    @SneakyThrows
    private static void verifyReturnStatus(String actionStatus) {

        // Null or any text other than OK, in any case, counts as failure. For example, a null
        // reply from an NX SET is rejected here.
        if (actionStatus == null || !actionStatus.equalsIgnoreCase(STATUS_OK)) {
            LOG.error("Failure returned with status : {}", actionStatus);
            throw new ChallengeStoreException("Failure returned for the operation, status : " + actionStatus);
        } else {
            LOG.debug("Success in verifying the return response.");
        }
    }

    /**
     * Verify the input properties to the service. This verification is done to ensure the data store
     * credentials are loaded correctly.
     *
     * @param properties
     * @throws ChallengeStoreException
     */
    private void verifyProperties(Properties properties) throws ChallengeStoreException {

        // A null properties object skips the sentinel check; init has already rejected null by
        // this point.
        if (properties != null) {
            String sentinelServers =
                    properties.getProperty("uaf.challenge.store.redis.sentinel.servers");

            // An empty sentinel list is rejected, but the list's format is not checked here.
            if (sentinelServers == null || sentinelServers.isEmpty()) {
                throw new ChallengeStoreException(
                        "Challenge storage is provided as redis but sentinels configuration is missing.");
            }
        }

        if (poolConfig == null) {
            throw new ChallengeStoreException("Unable to create pool config.");
        }

        // The master name must be present even though the pool is not built from it.
        if (redisServerMaster == null || redisServerMaster.isEmpty()) {
            throw new ChallengeStoreException("Redis server master cannot be null or empty.");
        }
    }

    /**
     * Loads the Jedis Pool configuration properties from the given properties.
     *
     * @param properties
     * @return
     */
    private JedisPoolConfig getJedisPoolConfigProperties(Properties properties) {

        // Starts from the library defaults; only properties found below change them.
        JedisPoolConfig poolConfig = new JedisPoolConfig();

        if (properties != null) {
            for (Enumeration<?> e = properties.keys(); e.hasMoreElements(); ) {

                // Assumes every property key is a String. Any other key type throws
                // ClassCastException, which init wraps.
                String propKey = (String) e.nextElement();

                // For example, key "uaf.challenge.store.jedis.pool.config.maxTotal" with value
                // "50" is passed on, and other keys are skipped.
                if (propKey
                        .startsWith("uaf.challenge.store.jedis.pool.config")) {
                    String propValue = properties.getProperty(propKey);
                    LOG.debug(" Found the jedis pool config, property : {}, and value: {}", propKey, propValue);
                    setPropertiesDynamic(poolConfig, propKey, propValue);
                }
            }
        }
        return poolConfig;
    }

    /**
     * Sets the properties to the jedis pool config.
     *
     * @param instanceClass
     * @param property
     * @param value
     */
    @SneakyThrows
    private void setPropertiesDynamic(Object instanceClass, String property, String value) {

        // A missing or empty value leaves the pool default in place.
        if (value == null || value.isEmpty()) {
            // as we are not setting any value in the property
            return;
        }

        try {

            // Takes the text after the last dot, for example "maxTotal" from the full property
            // key.
            String propertyName = property.substring(property.lastIndexOf('.') + 1, property.length());
            // capitalize the property name
            char[] stringArray = propertyName.toCharArray();
            // Capitalises the first letter, so "maxTotal" becomes "MaxTotal". A key ending in a
            // dot yields an empty name, and the resulting index error is wrapped below.
            stringArray[0] = Character.toUpperCase(stringArray[0]);
            propertyName = new String(stringArray);

            // Forms the setter name, for example "setMaxTotal".
            propertyName = METHOD_NAME_PREFIX + propertyName;
            Method method = findMethodInClass(instanceClass.getClass(), propertyName);

            // A name with no matching setter is skipped without error; findMethodInClass logs it.
            if (method != null) {

                Object arglist[] = new Object[1];
                Class<?>[] paramTypes = method.getParameterTypes();
                // Only the first parameter is used, so the matched method is assumed to take a
                // single argument.
                Class<?> paramType = paramTypes[0];
                String implClassName = paramType.getSimpleName();

                // The string is converted by the parameter's simple type name. A type other than
                // int, long, boolean or String leaves the argument null.
                if (implClassName.equals("int")) {
                    arglist[0] = Integer.valueOf(value);

                } else if (implClassName.equals("long")) {
                    arglist[0] = Long.valueOf(value);

                } else if (implClassName.equals("boolean")) {
                    arglist[0] = Boolean.valueOf(value);

                } else if (implClassName.equals("String")) {
                    arglist[0] = String.valueOf(value);
                }

                // Reflection, conversion and invocation errors all become one
                // ChallengeStoreException through the catch below.
                method.invoke(instanceClass, arglist[0]);
            }

        } catch (Exception e) {
            LOG.error("Error setting Jedis Client properties : {} ", e.getMessage());
            throw new ChallengeStoreException("Error setting Jedis Client properties", e);
        }
    }

    /**
     * Get the method by matching the method name.
     *
     * @param clz
     * @param methodName
     * @return
     */
    private Method findMethodInClass(Class<?> clz, String methodName) {
        // getMethods lists public methods, inherited ones included, in no order the language
        // specifies.
        Method[] methods = clz.getMethods();

        for (Method method : methods) {

            String currentMethod = method.getName();

            // A method matches when the built name ends with its name, so an exact name matches.
            // The first match in the array's order is returned.
            if (methodName.endsWith(currentMethod)) {
                LOG.info("Found method with name= {}", currentMethod);
                return method;
            }
        }

        LOG.info("Method with name: {} , not found in class {} ", methodName, clz.getName());
        return null;
    }

    @Override
    @SneakyThrows
    public List<WhiteList> getWhiteList(String key) {

        Jedis jedisresource = null;

        try {
            LOG.debug("get white list from redis,key:{}", key);
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // The key parameter is only logged; the list is always read from the fixed key
            // "uaf.whiteList".
            String value = jedisresource.get("uaf.whiteList");
            // An absent or empty value gives null, not an empty list.
            if(value == null || value.isEmpty()){
                return null;
            }
              // The TypeToken carries the element type, so Gson builds WhiteList objects rather
              // than generic maps.
              return new Gson().fromJson(value,new TypeToken<List<WhiteList>>(){}.getType());
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        catch (Exception e) {
            // Covers every other failure, malformed JSON included. The cause is logged but not
            // chained into the thrown exception.
            LOG.error("Unable to fetch white list from  redis server:", e);
            throw new ChallengeStoreException("Unable to fetch white list from  redis server");

        }
        finally{
            if(jedisresource!=null){
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public void setWhiteList(String key, List<WhiteList> whiteList) {

        Jedis jedisresource = null;

        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // The key parameter is not used: the list goes as JSON under the same fixed key that
            // getWhiteList reads, and the reply must be OK.
            verifyReturnStatus(jedisresource.set("uaf.whiteList", new Gson().toJson(whiteList)));

        }
        catch (JedisConnectionException jce) {

            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public String getRedisValue(String key) {
        Jedis jedisresource = null;
        try {
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // The value is written to the debug log as well as returned; a missing key gives null.
            String value =jedisresource.get(key);
            LOG.debug("get data from redis key:{},value:{}",key,value);
            return value;
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally {
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public void setRedisValue(String key, int exptime, String value) {
        Jedis jedisresource = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // SETEX takes exptime in seconds, and the reply must be OK. Redis rejects a zero or
            // negative expiry with an error, which is not wrapped here.
            verifyReturnStatus(jedisresource.setex(key,exptime,value));
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public void setrangeRedisValue(String key,  String value) {
        Jedis jedisresource = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Overwrites from offset 0 and keeps any trailing bytes beyond the new value: "abcdef"
            // with value "XY" becomes "XYcdef". A missing key is created. The reply is not
            // checked.
            jedisresource.setrange(key,0L,value);
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public void deleteRedisValue(String key) {
        Jedis jedisresource = null;
        try {
            LOG.debug("redis delete value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);

            // Plain-string delete; an absent key returns 0 and is only logged.
            Long returnVal = jedisresource.del(key);
            if (returnVal == null || returnVal == 0) {
                LOG.debug("Unable to delete the key; the key does not exist : {}, returnVal : {}", key, returnVal);
            } else {
                LOG.debug(" successfully deleted the key : {}, returnVal : {}", key, returnVal);
            }
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public void sadd(String key, String... members) {
        Jedis jedisresource = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Members already in the set are ignored by Redis, and the count of added members is
            // discarded.
            jedisresource.sadd(key, members);
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            if (jedisresource != null) {
                pool.returnBrokenResource(jedisresource);
                jedisresource = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                pool.returnResource(jedisresource);
            }
        }
    }

    @Override
    @SneakyThrows
    public Set<String> smembers(String key){
        Jedis jedisresource = null;
        try {
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Returns every member of the set; an absent key yields an empty set.
            return jedisresource.smembers(key);
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                // close hands the connection back to the pool it came from.
                jedisresource.close();
            }
        }
    }

    @Override
    @SneakyThrows
    public boolean tryGetDistributedLock(String lockKey, String requestId, int expireTime) {
        Jedis jedisresource = null;
        try {
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Sets the key to requestId only if it is absent, with expireTime in milliseconds. For
            // example, 30000 lets an unreleased lock lapse after 30 seconds.
            String result = jedisresource.set(lockKey, requestId, SET_IF_NOT_EXIST,
                    SET_WITH_EXPIRE_TIME, expireTime);

            // A null reply means another holder owns the key, so the caller gets false instead of
            // an exception.
            if (LOCK_SUCCESS.equals(result)) {
                return true;
            }
            return false;
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                jedisresource.close();
            }
        }
    }

    @Override
    @SneakyThrows
    public synchronized boolean releaseDistributedLock(String lockKey, String requestId) {
        Jedis jedisresource = null;
        try {
            verifyResource(pool);
            jedisresource = pool.getResource();
            verifyResource(jedisresource);
            // Redis runs the script atomically, so the get-and-compare and the delete cannot
            // interleave with another client. A lock that expired and was taken under a different
            // requestId is left in place.
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            Object result = jedisresource.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));

            // The script returns 1 when DEL removed the key and 0 when the owner token did not
            // match or the key was gone.
            if (RELEASE_SUCCESS.equals(result)) {
                return true;
            }
            return false;
        }
        catch (JedisConnectionException jce) {
            LOG.error("Unable to connect to redis server:", jce);
            throw new ChallengeStoreException("Unable to connect to Redis server");

        }
        finally{
            if (jedisresource != null) {
                jedisresource.close();
            }
        }

    }
}
