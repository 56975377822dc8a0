/*
 * Keeps UAF challenge data, plus assorted string, hash, set, white-list and lock entries, in a
 * Redis cluster through one JedisCluster client. init must run first: it reads the timeouts and
 * node list from properties, builds the pool config by reflection, opens the client and writes a
 * test key. Every other method checks the client with verifyResource, issues one Redis command,
 * and turns connection failures into ChallengeStoreException. Challenge entries are keyed by the
 * Java-serialized key bytes and expire; put refuses a key that is already present. shutdown closes
 * and clears the client, so later calls fail until init runs again.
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

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.SafeEncoder;

/**
 * Challenge store service implementation using Redis database cluster client solution.
 */
public class UAFChallengeStoreServiceRedisClusterClient implements ChallengeStore {
    private static final Logger LOG = LogManager.getLogger(UAFChallengeStoreServiceRedisClusterClient.class);
    
    /**
     * Set from uaf.challenge.validity.seconds on each init and used by put as the entry lifetime;
     * zero until init has run.
     */
    private static int expireDuration = 0;//In seconds
    /**
     * Parsed from a property given in seconds, then scaled to milliseconds, and passed to
     * JedisCluster as both the connection timeout and the socket timeout.
     */
    private static int jedisClientTimeout = 0;//In milliseconds once initialized
    
    /**
     * When true, put encrypts and get decrypts with serverDataCipherHandler, so both sides must
     * see the same setting for stored entries to stay readable.
     */
    private static boolean shouldEncryptChallengeData = false;
    /**
     * Matched case-insensitively by verifyReturnStatus against the status replies of SET, HMSET
     * and SETEX.
     */
    private static final String STATUS_OK = "OK";

    /**
     * Resolved once through the Guice injector in init; put and get treat a null value as a sign
     * that init has not run.
     */
    private CryptoEngine cryptoEngine = null;

    /**
     * The one shared client; null before init and after shutdown, which verifyResource turns into
     * a ChallengeStoreException.
     */
    private JedisCluster jedisCluster = null;
    /**
     * Taken from cryptoEngine together with it, so the two are always set as a pair.
     */
    private DataCipher serverDataCipherHandler = null;

    /**
     * Separates entries in the node-list property; each entry must be host:port, e.g. "hostA:7000
     * hostB:7001".
     */
    private static final String SEPERATOR=" ";

    /**
     * Passed to JedisCluster as the password only when it is non-blank after trimming; otherwise
     * the client connects without one.
     */
    private String redisServerMasterPwd = null;
    
    private JedisPoolConfig poolConfig = null;

    /**
     * Reply that SET NX PX returns when the lock key was written; any other reply, including null,
     * means the lock is held elsewhere.
     */
    private static final String LOCK_SUCCESS = "OK";

    // "NX" means set only if the key does not exist
    private static final String SET_IF_NOT_EXIST = "NX";

    // "PX" means milliseconds
    private static final String SET_WITH_EXPIRE_TIME = "PX";

    /**
     * A Long, because Jedis returns Redis integer replies from eval as Long, and equals would not
     * match an Integer 1.
     */
    private static final Long RELEASE_SUCCESS = 1L;


    /**
     * Order matters here: timeouts and nodes are parsed first, then the pool config, then any
     * earlier client is closed before the new one is built and tested. Any failure, including a
     * missing or non-numeric property, ends in a ChallengeStoreException whose message carries the
     * cause text.
     */
    @Override
    @SneakyThrows
    public void init(Properties props) {
        try {
            LOG.debug( " Initializing the Challenge store (redis cluster client)");
            // Thrown inside the try, so the outer catch wraps this exception in a second
            // ChallengeStoreException.
            if (props == null) {
                LOG.error(" Input properties cannot be null");
                throw new ChallengeStoreException(" Input properties cannot be null");
            }
            // Only the first init resolves the engine; repeated calls keep the same engine and
            // cipher handler.
            if (cryptoEngine == null) {
                LOG.debug(" Initializing the crypto engine");
                cryptoEngine = GuiceUtil.getProcessorInjector().getInstance(CryptoEngine.class);
                serverDataCipherHandler = cryptoEngine.getServerDataCipherHandler();
            }
            expireDuration = Integer.parseInt(props.getProperty("uaf.challenge.validity.seconds"));
            jedisClientTimeout = Integer.parseInt( props.getProperty("uaf.challenge.store.redis.client.request.timeout.seconds") );
            
            // Example: a property value of 5 becomes 5000 ms.
            jedisClientTimeout = jedisClientTimeout * 1000 ;//converting to milliseconds.
            // The node list is split on single spaces and parsed into HostAndPort values before
            // verifyProperties runs.
            Set<HostAndPort> sentinelServers = getHostAndPort(props.getProperty("uaf.challenge.store.redis.sentinel.servers").split(SEPERATOR));
            
            verifyProperties(props);
            // Only properties under the uaf.challenge.store.jedis.pool.config prefix are applied;
            // all others leave the JedisPoolConfig defaults in place.
            poolConfig = getJedisPoolConfigProperties(props);

            redisServerMasterPwd = props.getProperty("uaf.challenge.store.redis.server.encrypted.password");
            // A repeated init closes the cluster client it replaces.
            if (jedisCluster != null) {
                jedisCluster.close();
            }
            if(redisServerMasterPwd != null && redisServerMasterPwd.trim().length() > 0){
                // 100 is the maxAttempts argument of JedisCluster. Both branches pass the pool
                // config built above.
                jedisCluster = new JedisCluster(sentinelServers, jedisClientTimeout,  jedisClientTimeout, 100, redisServerMasterPwd, poolConfig );
            }else{
                jedisCluster = new JedisCluster(sentinelServers, jedisClientTimeout, jedisClientTimeout, 100, poolConfig);
            }
          
            // Makes init fail immediately when the cluster cannot be reached, rather than on the
            // first real request.
            testConnection();
            
            LOG.info("Initialized the jedis cluster successfully. ");

        } catch (Exception e) {
            LOG.error("Unable to initialize the challenge store service. ", e);
            // The cause is only appended as text, not chained, so its stack trace appears only in
            // the log line above.
            throw new ChallengeStoreException("Failed to init the challenge store service : " + e);
        }
    }
    
    /**
     * Each token is split at ':' into a host and a port; a token without a port, or an empty token
     * from two adjacent spaces, throws out of bounds, and a non-numeric port throws
     * NumberFormatException. init wraps both. Repeated entries collapse in the HashSet.
     */
    private Set<HostAndPort> getHostAndPort(String[] sentinels) 
    {
        String [] tokens;
        Set<HostAndPort> ip = new HashSet<HostAndPort>();
        
        for(String sentinel: sentinels)
        {
            tokens = sentinel.split(":");
            ip.add(new HostAndPort(tokens[0], Integer.parseInt(tokens[1])));
        }
        
        return ip;
    }

    /**
     * Stores uaf.facet.id under a plain string key with no expiry. A missing property fails at
     * toString; only connection errors are translated here, and other Jedis errors pass through
     * unchanged.
     */
    @Override
    @SneakyThrows
    public void initCache(Properties props) {
        try {
            LOG.debug("facet.id verify resources");
            verifyResource(jedisCluster);
            verifyReturnStatus(jedisCluster.set("uaf.facet.id",props.getProperty("uaf.facet.id").toString()));
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }

    /**
     * Writes a challenge once under its key and returns that key. A key that already holds a value
     * is reported as a possible replay. The read check and the NX write together cover two
     * concurrent puts of the same key.
     */
    @Override
    @SneakyThrows
    public String put(ChallengeData data) {
        try {
            if (data == null) {
                throw new ChallengeStoreException("Unable to perform put operation, input data is NULL");
            }
            
            if (cryptoEngine == null) {
                throw new ChallengeStoreException("ChallengeStore service crypto is not initialized correctly, data:" + data);
            }
            
            // The Redis key is SerializationUtils.serialize(mapKey), not the plain string, so only
            // get and delete, which serialize the same way, can reach these entries.
            String mapKey = data.getKey();
            byte[] inputByteArr = null;
            byte[] wrappedObject = null;
            
            LOG.debug("verify resources");
            verifyResource(jedisCluster);
            //SerializationUtils serialize and deserialize
            inputByteArr = SerializationUtils.serialize(mapKey);
            LOG.debug("Fetching data using key={}", mapKey);
            //Handle the replay-attack job here.
            if(jedisCluster.get(inputByteArr)!=null) {
                //Replay Attack case, Handle it
                LOG.error("Key : {}  already exists, considering it Replay Attack", mapKey);
                throw new ChallengeStoreException("Possible Replay Attack");
            } else {
                LOG.debug("Following key does NOT exist in the cache : {}" , mapKey );
                // Uses Java serialization, so ChallengeData and all its fields must be
                // Serializable.
                byte[] dataByteArr = SerializationUtils.serialize(data);
                if(shouldEncryptChallengeData ==true ){
                    LOG.debug("Wrapping the challenge data : ");
                    wrappedObject = serverDataCipherHandler.encrypt(dataByteArr);
                }else{
                    LOG.debug("Do not wrap the challenge data :  ");
                    wrappedObject = dataByteArr;
                }
                // The entry expires after expireDuration seconds (uaf.challenge.validity.seconds).
                // expireDuration is static, so the last init call sets it for every instance.
                // NX stores the value only while the key is absent, so of two puts that both
                // passed the check above only one is stored; the other gets no reply and is a
                // replay too.
                String reply = jedisCluster.set(inputByteArr, wrappedObject, SafeEncoder.encode(SET_IF_NOT_EXIST),
                        SafeEncoder.encode(SET_WITH_EXPIRE_TIME), expireDuration * 1000L);
                // A null reply means NX found the key already set, so this write lost a race with
                // another put.
                if (reply == null) {
                    LOG.error("Key : {}  already exists, considering it Replay Attack", mapKey);
                    throw new ChallengeStoreException("Possible Replay Attack");
                }
                verifyReturnStatus(reply);
            }
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        } catch (JedisException e) {
            LOG.error("Unable to perform operation on ChallengeData from cache with ChallengeData : {}", data, e);
            throw new ChallengeStoreException("Unable to perform operation, put ChallengeData:" + data, e);
        } catch (Exception e) {
            LOG.error("Unable to put ChallengeData: {}", data, e);
            throw new ChallengeStoreException("Unable to put ChallengeData:" + data, e);
        }
        // Returns the unserialized key the caller passed in, which is the key get and delete
        // expect.
        return data.getKey();
    }

    /**
     * HMSET of every map entry into the hash at prefKey; any reply other than OK raises
     * ChallengeStoreException, and non-connection Jedis errors pass through unchanged.
     */
    @Override
    @SneakyThrows
    public void putvalue(String prefKey, Map<String,String> hm) {
        try {
            LOG.debug("redis put value");
            verifyResource(jedisCluster);
            verifyReturnStatus(jedisCluster.hmset(prefKey,hm));
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }
    
    /**
     * HMGET returns one element per requested field, in the same order, with null for each field
     * that is missing.
     */
    @Override
    @SneakyThrows
    public List<String> getvalue(String prefKey, String[] keys) {
        try {
            LOG.debug("redis get map value");
            verifyResource(jedisCluster);
            return jedisCluster.hmget(prefKey,keys);
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    
    }
    
    /**
     * Plain string key and value with no expiry; an existing value is overwritten.
     */
    @Override
    @SneakyThrows
    public void putString(String prefKey, String value) {
        try {
            LOG.debug("redis put kye {} ,value{}",prefKey,value);
            verifyResource(jedisCluster);
            verifyReturnStatus(jedisCluster.set(prefKey,value));
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }
    
    /**
     * Reads a challenge written by put. An absent or expired key returns null, not an exception.
     * Decryption or deserialization failures are wrapped by the general catch.
     */
    @SneakyThrows
    public ChallengeData get(String key) {
        byte[] inputByteArr = null;
        byte[] wrappedObject = null;
        ChallengeData challengeData = null;
        
        try {
            if (key == null) {
                throw new ChallengeStoreException("Unable to get ChallengeData, input key is NULL");
            }
            
            if (cryptoEngine == null) {
                throw new ChallengeStoreException("ChallengeStore service crypto is not initialized correctly, key:" + key);
            }
            
            LOG.debug("verify resources");
            verifyResource(jedisCluster);
            LOG.debug("Fetching data using key = {}", key);
            // Must serialize exactly as put does, or the lookup misses every entry.
            inputByteArr = SerializationUtils.serialize(key);
            wrappedObject = jedisCluster.get(inputByteArr);
            if (wrappedObject != null) {
                byte [] challengeByteArr = null;
                if(shouldEncryptChallengeData) {
                    // Reverses the encryption done in put; it only works when the cipher handler
                    // matches the one that wrote the entry.
                    challengeByteArr = serverDataCipherHandler.decrypt(wrappedObject);
                }else{
                    challengeByteArr=wrappedObject;

                }
                // Java deserialization. A key that is absent or already expired leaves challengeData
                // null, so callers get null rather than an exception.
                challengeData = SerializationUtils.deserialize(challengeByteArr);
            }
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server: ",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }catch (JedisException e) {
            LOG.error("Unable to perform operation on ChallengeData from cache with key : {}", key, e);
            throw new ChallengeStoreException("Following exception occured when performing the operation  Key=" + key, e);
        } catch (Exception e) {
            LOG.error("Unable to get ChallengeData from cache with key : {}", key);
            throw new ChallengeStoreException("Unable to get ChallengeData from cache with Key=" + key, e);
        }
        return challengeData;
    }
    
    /**
     * Plain-key GET; returns null when the key is absent.
     */
    @Override
    @SneakyThrows
    public String getvalue(String key ) {
        try {
            LOG.debug("redis getvalue,key:{}",key);
            verifyResource(jedisCluster);
            return jedisCluster.get(key);
        }catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }
    
    public String update(ChallengeData data){
        return null;
    }

    /**
     * Removes a challenge entry by its serialized key. A key that does not exist is logged at
     * debug level and is not treated as an error.
     */
    @Override
    @SneakyThrows
    public void delete(String key) {
        byte[] inputByteArr;
        LOG.debug(" Deleting the following key : {} ", key);
        // Checked before the try, so this exception reaches the caller unwrapped.
        if (key == null || key.isEmpty()) {
            throw new ChallengeStoreException("Unable to delete, input key is NULL or empty");
        }
        
        try {
            verifyResource(jedisCluster);
            inputByteArr = SerializationUtils.serialize(key);
            Long  iResult = jedisCluster.del(inputByteArr);
            // DEL returns the number of keys removed: 1 here when the entry existed, 0 when it did
            // not.
            if ( iResult != null &&  iResult != 0 ) {
                LOG.debug(" successfully deleted the key : {}, returnVal : {}", key,iResult);
            } else {
                LOG.debug("Unable to delete the key; the key does not exist : {}, returnVal : {}", key,iResult);
            }
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server: ",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }catch (JedisException e) {
            LOG.error("Unable to perform operation on ChallengeData from cache with key : {}", key, e);
            throw new ChallengeStoreException("Following exception occured when performing the operation  Key=" + key, e);
        }
    }

    /**
     * Synchronized and null-safe, so a repeated shutdown does nothing after the first one.
     * Clearing the field makes every later call fail in verifyResource.
     */
    @Override
    @SneakyThrows
    public synchronized void shutdown() {
        if (jedisCluster != null) {
            LOG.debug(" Clearing off the Connection Pool resource");
            jedisCluster.close();
            jedisCluster = null;
        }
        LOG.info(" Shutdown complete for Jedis Connection Pool resources.");
    }

    /**
     * Writes uaf.testKey and then sets it to expire after 60 seconds. These are two separate
     * commands, so the key briefly exists without a TTL.
     */
    @SneakyThrows
    private void testConnection() {
        try {
            LOG.debug(" Testing connection to the redis database ");
            verifyResource(jedisCluster);
            String returnValue = jedisCluster.set("uaf.testKey", "testValue");
            jedisCluster.expire("uaf.testKey", 60);
            LOG.debug("Return result of test connection with set uaf.testKey : {}", returnValue);
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server: {}", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        } catch(JedisException e){
            LOG.error("Unable to  perform operation: ", e);
            throw new ChallengeStoreException("Unable to perform operation");
        }
    }

    /**
     * Generic null guard used before every Redis command. It raises the checked
     * ChallengeStoreException through SneakyThrows.
     */
    @SneakyThrows
    private static <T> void verifyResource(T res) {
        if(res == null) {
            LOG.error("Unable to allocate a connection cluster resource");
            throw new ChallengeStoreException("Unable to allocate a connection cluster resource");
        }
    }
    
    /**
     * Accepts only an OK status, ignoring case. A null reply or any other text raises
     * ChallengeStoreException with that status in the message.
     */
    @SneakyThrows
    private static void verifyReturnStatus(String res) {
        if (res != null && res.equalsIgnoreCase(STATUS_OK)) {
            LOG.debug("Success in verifying the return response.");
        } else {
            LOG.error("Failure returned with status : {}", res );
            throw new ChallengeStoreException("Failure returned for the operation, status : " + res);
        }
    }


    /**
     * Rejects a missing or empty node-list property. A null props argument passes silently,
     * because init has already checked for it.
     */
    private void verifyProperties(Properties props) throws ChallengeStoreException {

        if(props!= null) {
            String sentinels = props.getProperty("uaf.challenge.store.redis.sentinel.servers");
            if( (sentinels == null) || sentinels.isEmpty()) {
                throw new ChallengeStoreException("Challenge storage is provided as redis but " +
                        "sentinels configuration is missing.");
            }
        }
    }

    /**
     * Builds a JedisPoolConfig by scanning all property names for the pool prefix and handing each
     * match to setPropertiesDynamic. The keys enumeration covers only entries set directly, not
     * defaults, and assumes every key is a String.
     */
    private JedisPoolConfig getJedisPoolConfigProperties(Properties props) {
        JedisPoolConfig jepc = new JedisPoolConfig ();
        
        if (props != null) {
            Enumeration<?> propNames = props.keys();
            while(propNames.hasMoreElements()) {
                String propName = (String)propNames.nextElement();
                if(propName.startsWith("uaf.challenge.store.jedis.pool.config")) {
                    String propValue = props.getProperty(propName);
                    LOG.debug(" Found the jedis pool config, property : {}, and value: {}", propName, propValue );
                    setPropertiesDynamic(jepc,propName,propValue);
                }
            }
        }
        return jepc;
    }

    /**
     * Maps one property onto a setter by reflection. Empty values are skipped. Any failure, such
     * as an unparseable number or an unsupported parameter type, becomes ChallengeStoreException.
     */
    @SneakyThrows
    private void setPropertiesDynamic(Object clientObj, String propertyName, String propertyValue) {
        //propertyName will be set as the last part (Chars Right of last dot),
        // then it will be appended "set"+PropertyName
        if (propertyValue == null || propertyValue.isEmpty()) {
            return;
        }
        try {
            // Example: uaf.challenge.store.jedis.pool.config.maxTotal yields "maxTotal", which
            // becomes setMaxTotal. A name ending in '.' gives an empty array, and the next line
            // then throws.
            char[] charArray = propertyName.substring(propertyName.lastIndexOf('.')+1, propertyName.length()).toCharArray();
            charArray[0] = Character.toUpperCase(charArray[0]);
            String methodName="set"+new String(charArray);
            //verify if this method name exists in the CilentObj
            Method userMethod = findMethodInClass(clientObj.getClass(),methodName);
            if(userMethod!=null){
                Class paramClasses[] = userMethod.getParameterTypes();
                Object argument = null;
                // Only int, long, boolean and String parameters get a converted value; any other
                // type is invoked with null. Boolean parsing yields true only for "true", ignoring
                // case.
                if(paramClasses[0].getSimpleName().equals("int")){
                    argument = new Integer(propertyValue);
                }else if(paramClasses[0].getSimpleName().equals("long")){
                    argument =  new Long(propertyValue);
                }else if (paramClasses[0].getSimpleName().equals("boolean")){
                    argument =  new Boolean(propertyValue);
                }else if(paramClasses[0].getSimpleName().equals("String")){
                    argument = new String(propertyValue);
                }
                // Passes exactly one argument, so the matched method must take one parameter.
                userMethod.invoke(clientObj,argument);
            }
        } catch (Exception e) {
            LOG.error("Error setting Jedis Client properties : {} ", e.getMessage());
            throw new ChallengeStoreException("Error setting Jedis Client properties", e);
        }
    }

    /**
     * Scans public methods, including inherited ones, in the unspecified order getMethods returns.
     * It picks the first method whose name is a suffix of methodName, so an exact name match
     * qualifies, and with overloads the first one found wins.
     */
    private Method findMethodInClass(Class<?> clientClass, String methodName) {
        for (Method tempMethod : clientClass.getMethods()) {
            String tempMethodName = tempMethod.getName();
            if(methodName.endsWith(tempMethodName)){
                LOG.info("Found method with name= {}", tempMethodName);
                return tempMethod;
            }
        }
        LOG.info("Method with name: {} , not found in class {} ", methodName, clientClass.getName());
        return null;
    }

    /**
     * Reads the fixed key uaf.whiteList, the one setWhiteList writes. A missing or empty value
     * returns null. A JSON parse error becomes ChallengeStoreException without its cause.
     */
    @Override
    @SneakyThrows
    public List<WhiteList> getWhiteList(String key) {
        try {
            LOG.debug("get white list from redis,key:{}", key);
            verifyResource(jedisCluster);
            String result = jedisCluster.get("uaf.whiteList");
            if (result == null || result.isEmpty()) {
                return null;
            }
            Gson gs = new Gson();
            // The anonymous TypeToken subclass keeps the generic type List<WhiteList>, so Gson
            // builds WhiteList objects rather than maps.
            return gs.fromJson(result, new TypeToken<List<WhiteList>>() {
            }.getType());
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");

        } catch (Exception e) {
            LOG.error("Unable to fetch white list from  redis server:", e);
            throw new ChallengeStoreException("Unable to fetch white list from  redis server");

        }

    }

    /**
     * Serializes the whole list to JSON and overwrites uaf.whiteList with no expiry. A null list
     * is stored as the JSON text null.
     */
    @Override
    @SneakyThrows
    public void setWhiteList(String key, List<WhiteList> wl) {

        try {
            LOG.debug("redis put value");
            verifyResource(jedisCluster);
            Gson gs = new Gson();
            String value = gs.toJson(wl);
            verifyReturnStatus(jedisCluster.set("uaf.whiteList", value));
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }

    /**
     * Plain-key GET returning null when the key is absent; it cannot read challenge entries, which
     * put stores under serialized keys.
     */
    @Override
    @SneakyThrows
    public String getRedisValue(String key) {
        try {
            verifyResource(jedisCluster);
            String result = jedisCluster.get(key);
            LOG.debug("get data from redis key:{},value:{}",key,result);
            return result;
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }


    /**
     * SETEX sets the value and its lifetime in seconds in one command. Redis rejects a
     * non-positive expire, and that error passes through unwrapped because only connection
     * failures are caught.
     */
    @Override
    @SneakyThrows
    public void setRedisValue(String key, int expire, String value) {
        try{
            LOG.debug("redis put value");
            verifyResource(jedisCluster);
            verifyReturnStatus(jedisCluster.setex(key,expire,value));
        }catch (JedisConnectionException e){
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }

    /**
     * SETRANGE at offset 0 overwrites only the leading characters. Example: an existing "abcdef"
     * with value "XY" becomes "XYcdef". The returned length is not checked.
     */
    @Override
    @SneakyThrows
    public void    setrangeRedisValue(String key, String value) {
        try{
            LOG.debug("redis put value");
            verifyResource(jedisCluster);
            jedisCluster.setrange(key,0l,value);
        }catch (JedisConnectionException e){
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }

    /**
     * Deletes by plain string key, unlike delete, which serializes its key first. A missing key is
     * only logged.
     */
    @Override
    @SneakyThrows
    public void deleteRedisValue(String key) {
        LOG.debug(" Deleting the following key : {} ", key);
        if (key == null || key.isEmpty()) {
            throw new ChallengeStoreException("Unable to delete, input key is NULL or empty");
        }

        try {
            verifyResource(jedisCluster);
            Long  iResult = jedisCluster.del(key);
            if ( iResult != null &&  iResult != 0 ) {
                LOG.debug(" successfully deleted the key : {}, returnVal : {}", key,iResult);
            } else {
                LOG.debug("Unable to delete the key; the key does not exist : {}, returnVal : {}", key,iResult);
            }
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server: ",e );
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }catch (JedisException e) {
            LOG.error("Unable to perform operation on ChallengeData from cache with key : {}", key, e);
            throw new ChallengeStoreException("Following exception occured when performing the operation  Key=" + key, e);
        }
    }

    /**
     * SMEMBERS returns an empty set when the key does not exist.
     */
    @Override
    @SneakyThrows
    public Set<String> smembers(String key) {
        try {
            verifyResource(jedisCluster);
            return jedisCluster.smembers(key);
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }

    /**
     * Members already in the set are ignored by Redis; the count of added members is not used.
     */
    @Override
    @SneakyThrows
    public void sadd(String key, String... members) {
        try{
            LOG.debug("redis put value");
            verifyResource(jedisCluster);
            jedisCluster.sadd(key,members);
        }catch (JedisConnectionException e){
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        }
    }

    /**
     * Takes the lock only if lockKey is absent, storing requestId as the owner and expiring it
     * after expireTime milliseconds. It returns false, not an exception, when another holder has
     * the key.
     */
    @Override
    @SneakyThrows
    public boolean tryGetDistributedLock(String lockKey, String requestId, int expireTime) {
        Jedis jedis = null;
        try {
            verifyResource(jedisCluster);
            // A single SET with NX and PX, so the existence check, the write and the expiry happen
            // as one step; a separate EXPIRE could leave a lock that never expires.
            String result = jedisCluster.set(lockKey, requestId, SET_IF_NOT_EXIST, SET_WITH_EXPIRE_TIME, expireTime);
            if (LOCK_SUCCESS.equals(result)) {
                return true;
            }
            return false;
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    /**
     * 释放分布式锁
     * @param lockKey
     * @param requestId 请求标识
     * @return 是否释放成功
     */
    @Override
    @SneakyThrows
    public boolean releaseDistributedLock(String lockKey, String requestId) {
        Jedis jedis = null;
        // The Lua script runs atomically on the server, so the key is deleted only when its value
        // still equals requestId. A lock that has expired and been taken by another request is
        // left alone.
        String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
        try {
            verifyResource(jedisCluster);
            // In a cluster, eval must carry the lock key in KEYS so the command is routed to the
            // node that owns it.
            Object result = jedisCluster.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));

            // The script returns 1 when it deleted the key, and 0 when the key is absent or held
            // by another request id.
            if (RELEASE_SUCCESS.equals(result)) {
                return true;
            }
            return false;
        } catch (JedisConnectionException e) {
            LOG.error("Unable to connect to redis server:", e);
            throw new ChallengeStoreException("Unable to connect to Redis server");
        } finally {
            if (jedis != null) {
                jedis.close();
            }
        }
    }

}
