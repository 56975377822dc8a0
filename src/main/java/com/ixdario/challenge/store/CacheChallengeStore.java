package com.ixdario.challenge.store;

import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps everything in in-memory Guava caches. All fields are static, so every instance in the JVM
 * shares them, but separate processes do not.
 */
public class CacheChallengeStore implements ChallengeStore {

    private static final Logger LOGGER = LogManager.getLogger(CacheChallengeStore.class);

    protected static Cache<String, ChallengeData> challengeCache;
    protected static Cache<String, String> dataCache;
    protected static Cache<String, List<WhiteList>> whiteListCache;
    protected static	Cache<String, String> redisCache;
    protected static long nonceValidityMillis;

    protected static int maxRetryCount = 0;

    private static final Object lock = new Object();
    private static int cacheExpiryDays=365;

    @Override
    @SneakyThrows
    public void init(Properties properties) {
        try {

            // The default of 300000 ms is five minutes. A non-numeric value fails here and is
            // wrapped below.
            nonceValidityMillis = Long.parseLong(properties.getProperty("mfas.app.challenge.server.nonce.validity.millis", "300000"));
            // expireAfterWrite counts from the last put, so each retry in put() restarts the
            // validity window for that key.
            challengeCache = CacheBuilder.newBuilder().expireAfterWrite(nonceValidityMillis, TimeUnit.MILLISECONDS).build();
            // The default of 0 allows no retries: a key is rejected on its second presentation
            // while it is still cached.
            maxRetryCount = Integer.parseInt(properties.getProperty("mfas.auth.max.retry.count", "0"));
        } catch (Exception ex) {
            LOGGER.error("Error initializing "+getClass().getSimpleName());
            throw new ChallengeStoreException("Error initializing "+getClass().getSimpleName(), ex);
        }
    }

    @Override
    @SneakyThrows
    public void initCache(Properties properties) {
        try {
        	// Values stay for 365 days after they are written.
        	dataCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiryDays, TimeUnit.DAYS).build();
        	HashMap<String, String> map = new HashMap<String, String>();
        	// A missing uaf.facet.id gives a NullPointerException, which is rethrown as
        	// ChallengeStoreException.
        	dataCache.put("uaf.facet.id", properties.getProperty("uaf.facet.id").toString());
        	
		} catch (Exception ex) {
			LOGGER.error("Error initializing " + getClass().getSimpleName());
			throw new ChallengeStoreException("Error initializing "+getClass().getSimpleName(), ex);
		}
    }
    
    @Override
    @SneakyThrows
    public String getvalue(String key) {
    	// Returns null for an absent key. It fails with a wrapped exception before initCache or
    	// after shutdown.
    	try {
			return dataCache.getIfPresent(key);
		} catch (Exception ex) {
			LOGGER.error("Unable to get ChallengeData from cache with Key="+key);
			throw new ChallengeStoreException("Unable to get ChallengeData from cache with Key="+key, ex);
		}
    }

    @Override
    @SneakyThrows
    public String put(ChallengeData challengeData) {
        try {
            String key = challengeData.getKey();
            // The lock is static, so the read-check-write below is atomic across all instances
            // sharing the static cache.
            synchronized (lock) {
                ChallengeData cachedChallengeData = challengeCache.getIfPresent(key);

                if (cachedChallengeData == null) {
                    int currentCount = challengeData.getCount();
                    int count = challengeData.incrementCount();
                    challengeCache.put(key, challengeData);
                }
                else {
                    // A challenge may be presented at most maxRetryCount + 1 times
                    int currentCount = cachedChallengeData.getCount();
                    // For example, with maxRetryCount = 2 the key is rejected once its stored
                    // count reaches 3.
                    if (currentCount >= maxRetryCount + 1) {
                        LOGGER.error("Max retry limit reached [max=" + maxRetryCount + "] [current=" + currentCount + "], considering it Replay Attack");
                        // This exception is caught below and rewrapped, so callers see it as the
                        // cause.
                        throw new ChallengeStoreException("Possible Replay Attack");
                    }
                    else {
                        int incrementedCount = cachedChallengeData.incrementCount();
                        challengeCache.put(key, cachedChallengeData);
                    }
                }
            }
            return key;
        } catch (Exception ex) {
            LOGGER.error("Unable to put ChallengeData:"+challengeData);
            throw new ChallengeStoreException("Unable to put ChallengeData:"+challengeData, ex);
        }
    }
    
 @Override
    public void putvalue(String key, HashMap<String, String> keyvaluemap) {
    }
    
    @Override
	public List<String> getvalue(String key, String[] fields) {
		return null;
	}

    @Override
    @SneakyThrows
    public void putString(String key, String cacheData) {
        try {
        	dataCache.put(key, cacheData);
        } catch (Exception ex) {
            LOGGER.error("Unable to put cacheData to cache with Key="+key+"value="+cacheData);
            throw new ChallengeStoreException("Unable to put cacheData to cache with Key="+key+"value="+cacheData, ex);
        }
    }

    @Override
    @SneakyThrows
    public void delete(String key) {
        try {
            // Only removes challenges; dataCache entries are not touched.
            challengeCache.invalidate(key);
        }catch (Exception ex) {
            throw new ChallengeStoreException("Unable to remove ChallengeData with Key = "+key, ex);
        }

    }

    @Override
    public void shutdown() {
        LOGGER.debug("Shutting down the Challenge Store service");
        // The caches are static, so this affects every instance. Later calls fail until init and
        // initCache run again. The white-list and value caches are kept.
        challengeCache = null;
        dataCache=null;
    }

	@Override
	@SneakyThrows
	public List<WhiteList> getWhiteList(String key) {
		try {
			// Returns null before any setWhiteList call.
			return (whiteListCache == null) ? null : whiteListCache.getIfPresent(key);
		} catch (Exception ex) {
			LOGGER.error("Unable to get white list from cache with Key=" + key, ex);
			throw new ChallengeStoreException("Unable to get white list  from cache with Key=" + key, ex);
		}

	}

	@Override
	@SneakyThrows
	public void setWhiteList(String key, List<WhiteList> whiteList) {
		try {
        	// The white list is always stored under a fixed key
        	whiteListCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiryDays, TimeUnit.DAYS).build();
        	whiteListCache.put("uaf.whiteList", whiteList);
        	
		} catch (Exception e) {
			LOGGER.error("Error initialzing "+getClass().getSimpleName());
			throw new ChallengeStoreException("Error initialzing "+getClass().getSimpleName(), e);
		}
	}
	
	@Override
	public String getRedisValue(String key) {
		return redisCache == null ? null : redisCache.getIfPresent(key);
	}

	@Override
	public void setRedisValue(String key, int expiry, String value) {
		if (redisCache == null) {
			// The first call fixes the expiry in seconds for every later key. Later expiry
			// arguments have no effect.
			redisCache = CacheBuilder.newBuilder().expireAfterWrite(expiry, TimeUnit.SECONDS).build();
		}
		redisCache.put(key, value);
	}
	
	@Override
	public void setrangeRedisValue(String key, String value) {
		if (redisCache == null) {
			// If created here, entries expire 365 days after writing. A cache already built by
			// setRedisValue keeps its own expiry.
			redisCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiryDays, TimeUnit.DAYS).build();
		}
		redisCache.put(key,  value);
	}
	
	@Override
	public void deleteRedisValue(String key) {
		if (redisCache != null) {
			redisCache.invalidate(key);
		}
	}
	
	 @Override
	public void sadd(String key, String... fields) {
	}

	    @Override
	public Set<String> smembers(String key) {
		return null;
	}

    @Override
    public boolean tryGetDistributedLock(String lockKey, String requestId, int expiry) {
        return false;
    }

    @Override
    public boolean releaseDistributedLock(String lockKey, String requestId) {
        return false;
    }
 
}
