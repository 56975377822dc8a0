/*
 * Implements a challenge store and general key-value helper on Redis, reached through a
 * Sentinel-managed Jedis connection pool. init must run first: it reads the properties, builds the
 * pool config and the pool, and pings the server. Every later operation borrows one connection
 * from the pool, runs one or a few Redis commands, and hands the connection back in a finally
 * block. Challenge records are Java-serialized under Java-serialized keys and, when configured,
 * encrypted with the crypto engine's server data cipher. Other methods handle plain string keys,
 * hashes, sets, a whitelist stored as JSON, and a SET NX lock released by a Lua script.
 */
package com.ixdario.uaf.common.service.challengestore;

import com.ixdario.challenge.store.ChallengeData;
import com.ixdario.challenge.store.ChallengeStore;
import com.ixdario.challenge.store.ChallengeStoreException;
import com.ixdario.uaf.common.GuiceUtil;
import com.ixdario.uaf.crypto.CryptoEngine;
import com.ixdario.uaf.crypto.spi.support.DataCipher;
import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.SafeEncoder;

/**
 * The expiry, timeout, encryption flag, master name and database number are static, so every
 * instance sees the values from the most recent init. The pool, cipher and password belong to each
 * instance.
 */
public class UAFChallengeStoreServiceRedisClient implements ChallengeStore {

    private static final Logger LOG = LogManager
            .getLogger(UAFChallengeStoreServiceRedisClient.class);

    // Store the number of seconds the data has to be valid for
    private static int expireDuration = 0;
    // The timeout of the request at the redis client
    private static int jedisClientTimeout = 0;
    // Should the value be encrypted/decrypted
    private static boolean shouldEncryptChallengeData = false;
    // Jedis api status notification value
    private static final String STATUS_OK = "OK";
    // Redis server master name
    private static String redisServerMaster = null;
    // Redis database number
    private static int database = 0;

    // Instance for the CryptoEngine
    private CryptoEngine cryptoEngine = null;

    // The jedis connection pool
    private JedisSentinelPool pool = null;

    // The redis master password
    private String redisServerMasterPwd = null;

    // The pool config for the jedis
    private JedisPoolConfig poolConfig = null;

    // The cryptoHandler for the data-at-rest
    private DataCipher serverDataCipherHandler = null;

    /**
     * Prefix joined with the last dotted segment of a pool property name to form the setter to
     * call, for example "set" + "MaxTotal".
     */
    private static final String METHOD_NAME_PREFIX = "set";
    /**
     * Separator between entries of the sentinel server list, so "h1:26379 h2:26379" yields two
     * sentinel addresses.
     */
    private static final String SEPERATOR = " ";


    /**
     * Reply Redis gives when SET with NX succeeds; a key that already exists gives a null reply
     * instead.
     */
    private static final String LOCK_SUCCESS = "OK";
    /**
     * NX makes SET store the value only if the key is absent.
     */
    private static final String SET_IF_NOT_EXIST = "NX";
    /**
     * PX makes the expiry argument of SET a count of milliseconds, not seconds.
     */
    private static final String SET_WITH_EXPIRE_TIME = "PX";
    /**
     * DEL reports how many keys it removed, so a compare-and-delete that removed the lock key
     * returns 1.
     */
    private static final Long RELEASE_SUCCESS = 1L;

    /*
     * (non-Javadoc)
     * @see com.ixdario.challenge.store.ChallengeStore#init(java.util.Properties)
     */
    @Override
    @SneakyThrows
    public void init(Properties config) {
        // All failures in init, including the null-config check and NumberFormatException from a
        // missing or non-numeric property, are caught below and rethrown as a
        // ChallengeStoreException that carries the original message. @SneakyThrows lets that
        // checked exception pass without a throws clause.
        try {
            LOG.debug(" Initializing the Challenge store (redis client)");
            if (config == null) {
                LOG.error(" Input properties cannot be null");
                throw new ChallengeStoreException(" Input properties cannot be null");
            }
            // The crypto engine and its cipher are looked up from the injector only once per
            // instance; a repeated init keeps them.
            if (cryptoEngine == null) {
                LOG.debug(" Initializing the crypto engine");
                this.cryptoEngine = GuiceUtil.getProcessorInjector()
                        .getInstance(CryptoEngine.class);
                this.serverDataCipherHandler = this.cryptoEngine
                        .getServerDataCipherHandler();
            }

            // Create the JedisConfig for the Connection pool
            this.poolConfig = getJedisPoolConfigProperties(config);

            // Stores the number of seconds after which the data in the
            // cache/Redis-Data-Server
            // shall be evicted/removed/unavaialble
            expireDuration = Integer.parseInt(config
                    .getProperty("uaf.challenge.validity.seconds"));

            // Will have redis server master name
            redisServerMaster = config
                    .getProperty("uaf.challenge.store.redis.server.master.name");

            // The maximum time to wait for sending the request to the
            // server
            jedisClientTimeout = Integer
                    .parseInt(config
                            .getProperty("uaf.challenge.store.redis.client.request.timeout.seconds"));
            // The property is in seconds, while the pool constructor takes milliseconds: 5 becomes
            // 5000.
            jedisClientTimeout *= 1000;

            // Stores the encrypted password of the master
            this.redisServerMasterPwd = config
                    .getProperty("uaf.challenge.store.redis.server.encrypted.password");

            // Selects the numbered Redis database that the pool's connections use.
            database = Integer
                    .parseInt(config
                            .getProperty("uaf.challenge.store.redis.server.database.number"));

            // Whether the challenge data is encrypted before it is stored
            shouldEncryptChallengeData = Boolean
                    .parseBoolean(config
                            .getProperty("uaf.challenge.store.redis.server.should.encrypt.data"));


            String sentineServerList = config.getProperty("uaf.challenge.store.redis.sentinel.servers");

            LOG.debug("sentineServerList=" + sentineServerList);

            // A HashSet removes duplicate entries, so listing a sentinel twice does not add a
            // second address.
            String[] ss = sentineServerList.split(SEPERATOR);
            Set<String> sentinels = new HashSet<>(Arrays.asList(ss));


            // Runs after the pool config and master name have been read, because it checks those
            // fields along with the sentinel list.
            verifyProperties(config);

            // A repeated init releases the pool it replaces.
            if (this.pool != null) {
                this.pool.destroy();
            }
            // Only a password with a non-blank character is passed to the pool; null or
            // whitespace-only values connect without one.
            if (this.redisServerMasterPwd != null && this.redisServerMasterPwd.trim().length() > 0) {
                LOG.debug("!init redis with password");
                this.pool = new JedisSentinelPool(redisServerMaster,
                        sentinels, this.poolConfig, jedisClientTimeout,
                        redisServerMasterPwd, database);
            } else {
                LOG.debug("init redis without password");
                this.pool = new JedisSentinelPool(redisServerMaster,
                        sentinels, this.poolConfig, jedisClientTimeout,
                        null, database);
            }

            // Test the simple connection
            testConnection();

            LOG.info("Initialized the jedis client pool successfully. ");
            // The log shows the timeout already converted to milliseconds and the expiry in
            // seconds.
            LOG.info(
                    "Initialized the jedis client pool with following cofiguration : "
                            + "\n redisServerMaster : {} "
                            + " \n sentinelServerList : {}"
                            + " \n database : {}"
                            + "\n timeout : {}"
                            + " \n shouldEncryptChallengeData : {}"
                            + "\n expiration : {} ", redisServerMaster,
                    sentineServerList, database, jedisClientTimeout,
                    shouldEncryptChallengeData, expireDuration);
        } catch (Exception e) {
            // The stack trace goes to the log, while the rethrown exception carries only the
            // message text of the cause.
            LOG.error("Unable to initialize the challenge store service. ", e);
            throw new ChallengeStoreException(
                    "Failed to init the challenge store service : " + e);
        }
    }
    /**
     * Writes the "uaf.facet.id" property as a plain string value under the key of the same name. A
     * connection-level failure hands the connection back as broken and is nulled, so the finally
     * block does not return it a second time; every other method here follows this pattern.
     */
    @Override
    @SneakyThrows
    public void initCache(Properties config) {
        Jedis jedis = null;
        try {
            LOG.debug("facet.id verify resources");
            verifyResource(pool);
             jedis = pool.getResource();
            verifyResource(jedis);

            // The value is overwritten on each call, and a reply other than OK is turned into a
            // ChallengeStoreException by verifyReturnStatus.
            String returnValue = jedis.set("uaf.facet.id",config.getProperty("uaf.facet.id").toString());
            verifyReturnStatus(returnValue);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }
    /*
     * (non-Javadoc)
     * @see
     * com.ixdario.challenge.store.ChallengeStore#put(com.ixdario.challenge.store.
     * ChallengeData)
     */
    @Override
    @SneakyThrows
    public String put(ChallengeData data) {

        // Stores a challenge so that a key can be used only once. The key is checked with GET and
        // then written with SET NX PX, and an existing key is rejected as a replay. The result is
        // the challenge's key. Any failure, including the replay, comes out as a
        // ChallengeStoreException.
        Jedis jedis = null;
        byte[] dataBytes = null;
        byte[] key = null;
        byte[] encryptedData = null;

        try {
            // If the input data is null
            if (data == null) {
                throw new ChallengeStoreException(
                        "Unable to perform put operation, input data is NULL");
            }

            // If the crypto engine is null
            if (this.cryptoEngine == null) {
                throw new ChallengeStoreException(
                        "ChallengeStore service crypto is not initialized correctly, data:"
                                + data);
            }

            // Get the key
            String keyString = data.getKey();

            dataBytes = null;
            encryptedData = null;

            // Verify the jedis pool resources
            LOG.debug("verify resources");
            // A pool left null by shutdown or a failed init is rejected here before any borrow is
            // tried.
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // Get the byte array of the keyString
            key = SerializationUtils.serialize(keyString);
            LOG.debug("Fetching data using key={}", keyString);
            // The key is stored in its Java-serialized form, so only get, which serializes the key
            // the same way, finds this entry; plain-string lookups miss it.
            byte[] cachedValue = jedis.get(key);

            // Cached value should be null
            if (cachedValue != null) {
                LOG.error(
                        "Key : {}  already exists, considering it Replay Attack",
                        keyString);
                throw new ChallengeStoreException("Possible Replay Attack");
            }

            LOG.debug(
                    "Following key does NOT exist in the cache : {}",
                    keyString);

            // Serialize the data
            dataBytes = SerializationUtils.serialize(data);

            // Encrypt the data before storing it in the
            // redis server
            if (UAFChallengeStoreServiceRedisClient.shouldEncryptChallengeData) {
                LOG.debug("Wrapping the challenge data : ");
                encryptedData = this.serverDataCipherHandler
                        .encrypt(dataBytes);
            } else {
                LOG.debug("Do not wrap the challenge data : ");
                encryptedData = dataBytes;
            }

            // NX stores the value only while the key is absent, so of two puts that both passed
            // the check above only one is stored; the other gets no reply and is a replay too.
            String returnValue = jedis.set(key, encryptedData,
                    SafeEncoder.encode(SET_IF_NOT_EXIST), SafeEncoder.encode(SET_WITH_EXPIRE_TIME),
                    UAFChallengeStoreServiceRedisClient.expireDuration * 1000L);
            // A null reply means the NX condition failed because another call stored the key after
            // the GET above.
            if (returnValue == null) {
                LOG.error(
                        "Key : {}  already exists, considering it Replay Attack",
                        keyString);
                throw new ChallengeStoreException("Possible Replay Attack");
            }
            // Any non-null reply other than OK is still treated as a failure.
            verifyReturnStatus(returnValue);

        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            // The broken connection is handed back and the variable cleared, so the finally block
            // skips the normal return.
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } catch (JedisException e) {
            LOG.error("Unable to perform operation on ChallengeData from cache with ChallengeData :"
                    + " {}", data, e);
            throw new ChallengeStoreException(
                    "Unable to perform operation, put ChallengeData:"
                            + data,
                    e);
        } catch (Exception e) {
            LOG.error("Unable to put ChallengeData: {}", data, e);
            throw new ChallengeStoreException(
                    "Unable to put ChallengeData:"
                            + data,
                    e);

        } finally {

            // Runs on success and after replay or cipher errors alike, so the borrowed connection
            // is always handed back unless it was already returned as broken.
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
        // Returns the same key the caller supplied, not a generated one.
        return data.getKey();
    }

    /**
     * Writes every entry of the map as a field of the Redis hash at the plain string key, adding
     * to any fields already there. A reply other than OK throws.
     */
    @Override
    @SneakyThrows
    public void putvalue(String key, Map<String, String> value) {
        Jedis jedis = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            String returnValue = jedis.hmset(key, value);
            verifyReturnStatus(returnValue);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Reads the named fields of the Redis hash in one round trip. The result follows the order of
     * fields, with null for each field or hash that does not exist.
     */
    @Override
    @SneakyThrows
    public List<String> getvalue(String key, String[] fields) {
        Jedis jedis = null;
        try {
            LOG.debug("redis get map value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            return jedis.hmget(key, fields);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Sets a plain string key to a string value with no expiry, replacing any earlier value. A
     * reply other than OK throws.
     */
    @Override
    @SneakyThrows
    public void putString(String key, String value) {
        Jedis jedis = null;
        try {
            LOG.debug("redis put kye {} ,value{}", key, value);
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            String returnValue = jedis.set(key, value);
            verifyReturnStatus(returnValue);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {

                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Returns the challenge stored by put or update under the same key, or null when the key is
     * absent or has expired. The bytes are decrypted only when the static encryption flag is set.
     * Data written while the flag had the other value does not come back as a challenge:
     * deserialization or decryption fails and surfaces as a ChallengeStoreException.
     */
    @SneakyThrows
    public ChallengeData get(String key) {

        Jedis jedis = null;
        byte[] decryptedBytes = null;
        ChallengeData challengeData = null;

        try {

            // If the input key is NULL
            if (key == null) {
                throw new ChallengeStoreException(
                        "Unable to get ChallengeData, input key is NULL");
            }

            // If the crypto engine is null
            if (this.cryptoEngine == null) {
                throw new ChallengeStoreException(
                        "ChallengeStore service crypto is not initialized correctly, key:"
                                + key);
            }

            // Verify the jedis resources
            LOG.debug("verify resources");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            LOG.debug("Fetching data using key = {}", key);
            // Serializing the string key gives the same bytes that put and update used when
            // writing.
            byte[] cachedValue = jedis.get(SerializationUtils.serialize(key));
            decryptedBytes = null;
            // An absent key skips decryption and deserialization and leaves challengeData null.
            if (cachedValue != null) {
                if (UAFChallengeStoreServiceRedisClient.shouldEncryptChallengeData) {
                    decryptedBytes = this.serverDataCipherHandler
                            .decrypt(cachedValue);
                } else {
                    decryptedBytes = cachedValue;
                }
                // Deserialization runs on untrusted bytes when encryption is off; its result is
                // cast to ChallengeData on assignment.
                challengeData = SerializationUtils
                        .deserialize(decryptedBytes);
            }
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server: ", je);

            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } catch (JedisException e) {
            LOG.error(
                    "Unable to perform operation on ChallengeData from cache with key : {}",
                    key, e);
            throw new ChallengeStoreException(
                    "Following exception occured when performing the operation "
                            + " Key=" + key,
                    e);
        } catch (Exception e) {
            LOG.error(
                    "Unable to get ChallengeData from cache with key : {}",
                    key);
            throw new ChallengeStoreException(
                    "Unable to get ChallengeData from cache with Key=" + key,
                    e);
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
        // Null here means "not found", not an error; callers must tell the two apart themselves.
        return challengeData;
    }

    /**
     * Reads a plain string key and returns its value, or null when the key is absent.
     */
    @Override
    @SneakyThrows
    public String getvalue(String key) {
        Jedis jedis = null;
        try {
            LOG.debug("redis getvalue,key:{}", key);
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            return jedis.get(key);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    /**
     * Writes a challenge whether or not its key already exists, resetting its expiry to the
     * configured number of seconds. The key is watched before the write, and the write runs inside
     * MULTI/EXEC. If another client changes the key in between, the transaction is dropped and
     * this method throws.
     */
    @SneakyThrows
    public String update(ChallengeData data) {

        Jedis jedis = null;
        byte[] dataBytes = null;
        byte[] encryptedData = null;
        byte[] key = null;

        try {
            // If the input data is null
            if (data == null) {
                throw new ChallengeStoreException(
                        "Unable to update, input data is NULL");
            }

            // If the crypto engine is null
            if (this.cryptoEngine == null) {
                throw new ChallengeStoreException(
                        "ChallengeStore service crypto is not initialized correctly, data:"
                                + data);
            }

            // Verify the jedis pool resources
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // Serialize the data
            dataBytes = SerializationUtils.serialize(data);

            // Watch the key
            key = SerializationUtils.serialize(data.getKey());
            // WATCH must come before MULTI; any change to the key by another client after this
            // point makes EXEC abort the queued SETEX.
            String returnValue = jedis.watch(key);
            verifyReturnStatus(returnValue);

            // The value read here is used only to log that the key is new; an absent key does not
            // stop the update.
            byte[] cachedValue = jedis.get(key);

            // If the cached value does not exists;log the data
            if (cachedValue == null) {
                LOG.debug(
                        "Inserting the following key : {}, as it does not exist : ",
                        data.getKey());
            }

            encryptedData = null;
            // Uses the same static flag as put and get, so stored bytes stay readable by get only
            // while the flag is unchanged.
            if (shouldEncryptChallengeData) {
                // Encrypt the data before storing it in the
                // redis server
                encryptedData = this.serverDataCipherHandler
                        .encrypt(dataBytes);
            } else {
                encryptedData = dataBytes;
            }

            LOG.debug("Beginning the transaction on the key {}", data.getKey());

            // Begin the transaction
            Transaction t = jedis.multi();
            // SETEX takes seconds here, while put passes milliseconds with PX; both give the entry
            // the same lifetime.
            Response<String> status = t.setex(key,
                    UAFChallengeStoreServiceRedisClient.expireDuration,
                    encryptedData);
            LOG.debug(" returned response : {}", status.toString());

            // EXEC sends the queued SETEX and returns one reply per queued command, or no replies
            // when WATCH aborted the transaction.
            List<Object> exeRetVal = t.exec();
            // Success needs exactly one reply equal to OK; an aborted or failed transaction falls
            // through to the exception below.
            if (exeRetVal != null && exeRetVal.size() == 1
                    && exeRetVal.get(0).equals(STATUS_OK)) {
                LOG.debug(" successfully updated the following key : {} ",
                        data.getKey());
            } else {
                LOG.debug(" Unable to set the key-value pair in jedis transaction, key : {}",
                        data.getKey());
                throw new ChallengeStoreException(
                        "Unable to set the key : " + data.getKey());
            }
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } catch (JedisException e) {
            LOG.error("Unable to perform operation on ChallengeData from cache with ChallengeData :"
                    + " {}", data);
            throw new ChallengeStoreException(
                    "Unable to perform operation, put ChallengeData:"
                            + data,
                    e);
        } catch (Exception e) {
            LOG.error("Unable to update ChallengeData: {} ", data, e);
            throw new ChallengeStoreException(
                    "Unable to update ChallengeData:"
                            + data,
                    e);
        } finally {
            if (jedis != null) {
                pool.returnResource(jedis);
            }
        }
        // Like put, returns the caller's key.
        return data.getKey();
    }

    /*
     * (non-Javadoc)
     * @see com.ixdario.challenge.store.ChallengeStore#delete(java.lang.String)
     */
    @Override
    @SneakyThrows
    public void delete(String key) {

        Jedis jedis = null;

        try {
            LOG.debug(" Deleting the following key : {} ", key);

            // Null and empty keys are rejected before a connection is borrowed.
            if (key == null || key.isEmpty()) {
                throw new ChallengeStoreException(
                        "Unable to delete, input key is NULL or empty");
            }

            // Verify the jedis pool resources
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // Deletes by the plain string form of the key.
            Long returnVal = jedis.del(key);

            // A count of zero means the key did not exist; this is logged but not thrown, so
            // deleting a missing key succeeds quietly.
            if (returnVal != null && returnVal != 0) {
                LOG.debug(" successfully deleted the key : {}, returnVal : {}", key, returnVal);
            } else {
                LOG.debug(
                        "Unable to delete the key; the key does not exist : {}, returnVal : {}",
                        key, returnVal);

            }
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server: ", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } catch (JedisException e) {
            LOG.error(
                    "Unable to perform operation on ChallengeData from cache with key : {}",
                    key, e);
            throw new ChallengeStoreException(
                    "Following exception occured when performing the operation "
                            + " Key=" + key,
                    e);
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ixdario.challenge.store.ChallengeStore#shutdown()
     */
    @Override
    public synchronized void shutdown() {
        // Synchronized, and it nulls the pool, so a second call does nothing. After shutdown every
        // operation fails in verifyResource until init builds a new pool.
        if (this.pool != null) {
            LOG.debug(" Clearing off the Connection Pool resource");
            this.pool.destroy();
            this.pool = null;
        }
        LOG.info(" Shutdown complete for Jedis Connection Pool resources.");
    }

    /**
     * Test connection to the database
     */
    @SneakyThrows
    private void testConnection() {
        // Borrows one connection and sends PING so that init fails at once when no server is
        // reachable.
        Jedis jedis = null;
        try {
            LOG.debug(" Testing connection to the redis database ");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // The reply is only logged; any non-exception reply counts as a working connection.
            String connStatus = jedis.ping();
            LOG.debug(
                    "Return result of test connection with Redis server using PING : {}",
                    connStatus);

        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server: {}", je);

            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } catch (JedisException e) {
            LOG.error("Unable to  perform operation: ", e);
            throw new ChallengeStoreException(
                    "Unable to perform operation");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }

    }

    /**
     * Verify the resource
     *
     * @param r
     *            The resource to verify
     */
    @SneakyThrows
    private static <T> void verifyResource(T r) {
        // Shared null guard for the pool and for each borrowed connection; it throws a
        // ChallengeStoreException instead of letting a NullPointerException occur later.
        if (r == null) {
            LOG.error("Unable to allocate a connection pool resource");
            throw new ChallengeStoreException(
                    "Unable to allocate a connection pool resource");
        }
    }

    /**
     * Verify the return status
     *
     * @param status
     *            The return status of the operation at databse server
     */
    @SneakyThrows
    private static void verifyReturnStatus(String status) {
        // If the return status is not Okay. Throw an
        // exception
        if (status != null && status.equalsIgnoreCase(STATUS_OK)) {
            LOG.debug("Success in verifying the return response.");
        } else {
            // A null reply also counts as failure, so callers that expect a null reply, as put
            // does, must check for it before calling this method.
            LOG.error("Failure returned with status : {}", status);
            throw new ChallengeStoreException(
                    "Failure returned for the operation, status : " + status);
        }
    }

    /**
     * Verifies that the properties that are configured via property file are not empty or null.
     *
     * @throws com.ixdario.challenge.store.ChallengeStoreException exception if the input
     *             properties is empty
     *
     * @param config
     *            , the Input configuration properties
     */
    private void verifyProperties(Properties config)
            throws ChallengeStoreException {
        // With a null config the sentinel check is skipped, but the pool-config and master checks
        // still run.
        if (config != null) {
            String sentineList = config.getProperty("uaf.challenge.store.redis.sentinel.servers");
            if (sentineList == null || sentineList.isEmpty())
                throw new ChallengeStoreException("Challenge storage is provided as redis but sentinels configuration is missing.");
        }

        // Pool config is checked before the master name, so a failure here is reported first.
        if (this.poolConfig == null) {
            throw new ChallengeStoreException(
                    "Unable to create pool config.");
        }

        // The master name comes from the static field that init set just before, not from config.
        if (redisServerMaster == null || redisServerMaster.isEmpty()) {
            throw new ChallengeStoreException("Redis server master cannot be null or empty.");
        }
    }

    /**
     * Get all the pool configuration properties
     * @param config
     *            The configuration properties.
     * @return JedisPoolConfig the configuration properties
     */
    private JedisPoolConfig getJedisPoolConfigProperties(Properties config) {
        // Starts from Jedis' default pool settings and overrides only those named in the
        // properties.
        JedisPoolConfig poolProperties = new JedisPoolConfig();
        if (config != null) {
            // The configuration property and the corresponding value
            Enumeration<?> propertyNames = config.keys();

            // Goes through the direct keys only, so a value that exists only in the Properties
            // defaults is not applied.
            while (propertyNames.hasMoreElements()) {
                // The actual property name
                String propertyName = (String) propertyNames.nextElement();

                // Verify if the current property name is for the Jedis
                // configuration
                if (propertyName
                        .startsWith("uaf.challenge.store.jedis.pool.config")) {
                    String propertyValue = config.getProperty(propertyName);
                    LOG.debug(
                            " Found the jedis pool config, property : {}, and value: {}",
                            propertyName, propertyValue);
                    // Each matching property becomes one setter call on the pool config, for
                    // example "uaf.challenge.store.jedis.pool.config.maxTotal=50" calls
                    // setMaxTotal(50).
                    setPropertiesDynamic(poolProperties, propertyName,
                            propertyValue);
                }
            }

        }
        return poolProperties;
    }

    /**
     * Set the properties dynamically; Find the appropriate setter method for
     * the paarmeter in the target class, convert the value accordingly
     * (int/long/boolean/String) and invoke it.
     */
    @SneakyThrows
    private void setPropertiesDynamic(Object instance, String prop, String value) {
        Object typeObj = null;

        // Null or empty values are skipped, so the JedisPoolConfig default stays in effect.
        if (value != null && !value.isEmpty()) {
            try {
                // Takes the text after the last dot:
                // "uaf.challenge.store.jedis.pool.config.maxIdle" gives "maxIdle". A name that
                // ends in a dot leaves an empty segment, and indexing it throws, which the catch
                // below turns into a ChallengeStoreException.
                int lastIndexOfDot = prop.lastIndexOf('.');
                char[] tempChar = prop.substring(lastIndexOfDot + 1,
                        prop.length()).toCharArray();
                // Only the first character is upper-cased, so "maxIdle" becomes "MaxIdle" and the
                // method name becomes "setMaxIdle".
                tempChar[0] = Character.toUpperCase(tempChar[0]);
                String tempCharString = new String(tempChar);
                String methodName = METHOD_NAME_PREFIX + tempCharString;
                Method method = findMethodInClass(instance.getClass(), methodName);
                if (method != null) {

                    Class<?>[] type = method.getParameterTypes();

                    // Parses the text to the first parameter's type: "20" becomes an Integer for
                    // an int setter and "true" a Boolean for a boolean setter. Text that does not
                    // parse throws NumberFormatException, which is wrapped below.
                    if (type[0].getSimpleName().equals("int")) {
                        typeObj = new Integer(value);
                    } else if (type[0].getSimpleName().equals("long")) {
                        typeObj = new Long(value);
                    } else if (type[0].getSimpleName().equals("boolean")) {
                        typeObj = new Boolean(value);
                    } else if (type[0].getSimpleName().equals("String")) {
                        typeObj = new String(value);
                    }

                    // Reflection unboxes the wrapper to the primitive parameter; failures thrown
                    // by the setter arrive wrapped and are rethrown as a ChallengeStoreException.
                    method.invoke(instance, typeObj);
                }
            } catch (Exception e) {
                LOG.error("Error setting Jedis Client properties : {} ",
                        e.getMessage());
                throw new ChallengeStoreException(
                        "Error setting Jedis Client properties", e);
            }
        }
    }

    /**
     * Find the method in class and return the respective method instance
     */
    private Method findMethodInClass(Class<?> cls, String methodName) {
        // Goes through public methods, including inherited ones, in the order reflection returns
        // them, and the first match wins.
        for (Method m : cls.getMethods()) {
            String existingMethodName = m.getName();
            // Matches when the built name ends with the candidate's name, so an exact name such as
            // "setMaxTotal" is found.
            if (methodName.endsWith(existingMethodName)) {
                LOG.info("Found method with name= {}", existingMethodName);
                return m;
            }
        }

        LOG.info("Method with name: {} , not found in class {} ", methodName,
                cls.getName());
        // Null makes the caller skip the property; the unknown name is logged at info level.
        return null;
    }
    @Override
    @SneakyThrows
    public List<WhiteList> getWhiteList(String deviceId) {
        Jedis jedis = null;
        try {
            LOG.debug("get white list from redis,key:{}", deviceId);
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // The whitelist lives under one global key, so deviceId only appears in the log and
            // every device reads the same list.
            String whiteLists = jedis.get("uaf.whiteList");

            // An absent or empty value yields null, not an empty list.
            if(whiteLists == null || whiteLists.isEmpty()) {
                return null;
            }else {
                // The anonymous TypeToken keeps the generic element type, so Gson builds WhiteList
                // objects instead of maps.
                return new Gson().fromJson(whiteLists,new TypeToken<List<WhiteList>>(){}.getType());
            }

        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } catch (Exception e) {
            // Also catches JSON that does not parse and the stack trace of any other error; the
            // rethrown exception carries no cause.
            LOG.error("Unable to fetch white list from  redis server:", e);
            throw new ChallengeStoreException(
                    "Unable to fetch white list from  redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public void setWhiteList(String deviceId, List<WhiteList> whiteList) {
        Jedis jedis = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // Replaces the whole stored list with the JSON of the given one; deviceId does not
            // affect the key.
            String returnValue = jedis.set("uaf.whiteList",new Gson().toJson(whiteList));
            verifyReturnStatus(returnValue);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public String getRedisValue(String key){
        Jedis jedis = null;
        try {
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // Returns null for an absent key; both key and value are written to the debug log.
            String value = jedis.get(key);
            LOG.debug("get data from redis key:{},value:{}",key,value);
            return value;
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public void setrangeRedisValue(String key, String value){
        Jedis jedis = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // SETRANGE at offset 0 overwrites from the start and keeps any longer tail: "abcdef"
            // with "XY" becomes "XYcdef". The length reply is ignored.
            jedis.setrange(key, 0 , value);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public void setRedisValue(String key,int seconds,String value){
        Jedis jedis = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // SETEX sets the value and its lifetime in seconds in one command; a reply other than
            // OK throws.
            String returnValue = jedis.setex(key,seconds,value);

            verifyReturnStatus(returnValue);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public void deleteRedisValue(String key){
        Jedis jedis = null;
        try {
            LOG.debug("redis delete value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // As in delete, a count of zero means the key was absent and is only logged.
            Long returnVal = jedis.del(key);
            if (returnVal != null && returnVal != 0) {
                LOG.debug(" successfully deleted the key : {}, returnVal : {}", key, returnVal);
            } else {
                LOG.debug(
                        "Unable to delete the key; the key does not exist : {}, returnVal : {}",
                        key, returnVal);

            }
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public void sadd(String key, String... args) {
        Jedis jedis = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // Redis ignores members already in the set, so repeated values are stored once.
            jedis.sadd(key, args);
            Set<String> members = jedis.smembers(key);

        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException("Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public Set<String> smembers(String key){
        Jedis jedis = null;
        try {
            LOG.debug("redis put value");
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // Returns every member of the set, empty for a missing key.
            return jedis.smembers(key);
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            if (null != jedis) {
                pool.returnBrokenResource(jedis);
                jedis = null;
            }
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                pool.returnResource(jedis);
            }
        }
    }

    @Override
    @SneakyThrows
    public boolean tryGetDistributedLock(String lockKey, String requestId, int expireTime){
        Jedis jedis = null;
        try {
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);

            // SET NX PX takes the lock only if no one holds it; expireTime is in milliseconds, so
            // a holder that never releases frees the key after that time.
            String result = jedis.set(lockKey, requestId, SET_IF_NOT_EXIST, SET_WITH_EXPIRE_TIME, expireTime);
            // Any reply other than OK, including the null given when the key exists, means the
            // lock is held elsewhere.
            if (!LOCK_SUCCESS.equals(result)) {
                return false;
            }
            return true;
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                // close hands the pooled connection back; connection errors are rethrown without
                // being returned as broken first.
                jedis.close();
            }
        }

    }

    @Override
    @SneakyThrows
    public boolean releaseDistributedLock(String lockKey, String requestId) {
        Jedis jedis = null;
        try {
            verifyResource(pool);
            jedis = pool.getResource();
            verifyResource(jedis);
            // The GET and DEL run as one atomic script, so the key is deleted only while it still
            // holds this requestId. A lock that expired and was taken by another request is left
            // alone.
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            // KEYS[1] is the lock key and ARGV[1] the request id whose ownership is checked.
            Object result = jedis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));
            // The script replies 1 when it deleted the key and 0 otherwise, so only 1 reports a
            // successful release.
            if (!RELEASE_SUCCESS.equals(result)) {
                return false;
            }
            return true;
        } catch (JedisConnectionException je) {
            LOG.error("Unable to connect to redis server:", je);
            throw new ChallengeStoreException(
                    "Unable to connect to Redis server");
        } finally {
            if (null != jedis) {
                jedis.close();
            }
        }
    }
}
