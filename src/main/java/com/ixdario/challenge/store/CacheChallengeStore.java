/*
 * Keeps challenges and assorted string, hash, set and white-list values in in-process Guava
 * caches, mimicking a Redis-backed store. All caches and the lock are static, so every instance
 * shares them. init must run before put or delete, and initCache before the string, hash and set
 * methods. Challenges expire a fixed time after each write and carry a count that put uses to
 * refuse reuse past the retry limit. String values may also carry their own deadline, held in
 * expiryMillis and checked lazily on read, while the caches themselves expire entries 365 days
 * after writing.
 */
package com.ixdario.challenge.store;

import com.ixdario.uaf.protocol.v1.schema.WhiteList;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheChallengeStore implements ChallengeStore {

    private static final Logger LOGGER = LogManager.getLogger(CacheChallengeStore.class);

    /**
     * Holds each challenge under its key. init builds it with expireAfterWrite of
     * nonceValidityMillis, and in Guava a re-put counts as a write, so it restarts that window.
     */
    protected static Cache<String, ChallengeData> challengeCache;
    protected static Cache<String, String> dataCache;
    protected static Cache<String, List<WhiteList>> whiteListCache;
    /**
     * Hashes are mutable HashMaps updated in place by putvalue, so merging fields is not a cache
     * write and does not push back the 365-day expiry.
     */
    protected static Cache<String, Map<String, String>> hashCache;
    /**
     * Sets are mutable HashSets grown in place by sadd; smembers hands out copies, so callers
     * never hold the stored set.
     */
    protected static Cache<String, Set<String>> setCache;
    // Deadlines (epoch millis) of dataCache keys written with an expiry, as Redis SETEX/SET PX keep them.
    protected static final Map<String, Long> expiryMillis = new ConcurrentHashMap<String, Long>();
    /**
     * Challenge lifetime in milliseconds, read by init; the default 300000 is five minutes.
     */
    protected static long nonceValidityMillis;

    /**
     * Number of retries put tolerates per challenge key; parsed in init, default 0.
     */
    protected static int maxRetryCount = 0;

    /**
     * Guards the read-then-write steps across the static caches. Java monitors are reentrant, so
     * the lock methods can call getvalue and deleteRedisValue while already holding it.
     */
    private static final Object lock = new Object();
    /**
     * Fixed lifetime for the data, hash, set and white-list caches.
     */
    private static int cacheExpiryDays=365;

    @Override
    @SneakyThrows
    public void init(Properties properties) {
        try {

            // Any unparsable number lands in the catch and is rethrown wrapped.
            nonceValidityMillis = Long.parseLong(properties.getProperty("mfas.app.challenge.server.nonce.validity.millis", "300000"));
            // A new cache here drops every stored challenge, so running init again also resets
            // retry counts.
            challengeCache = CacheBuilder.newBuilder().expireAfterWrite(nonceValidityMillis, TimeUnit.MILLISECONDS).build();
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
        	// Fresh caches on each call, so rerunning initCache discards all data, hash and set
        	// entries.
        	dataCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiryDays, TimeUnit.DAYS).build();
        	hashCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiryDays, TimeUnit.DAYS).build();
        	setCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiryDays, TimeUnit.DAYS).build();
        	// Clearing deadlines together with dataCache stops expiryMillis from keeping entries
        	// for keys the new cache lacks.
        	expiryMillis.clear();
        	// A missing uaf.facet.id property makes toString throw on null; that is wrapped like
        	// any other init failure.
        	dataCache.put("uaf.facet.id", properties.getProperty("uaf.facet.id").toString());
        	
		} catch (Exception ex) {
			LOGGER.error("Error initializing " + getClass().getSimpleName());
			throw new ChallengeStoreException("Error initializing "+getClass().getSimpleName(), ex);
		}
    }
    
    @Override
    @SneakyThrows
    public String getvalue(String key) {
    	// Returns null for an absent or expired key. It fails with a wrapped exception before
    	// initCache or after shutdown.
    	try {
			synchronized (lock) {
				Long deadline = expiryMillis.get(key);
				// Lazy expiry: a deadline at or before now evicts the key first, so getIfPresent
				// then returns null. For example, a deadline of 1000 with the clock at 1000 counts
				// as expired.
				if (deadline != null && deadline <= System.currentTimeMillis()) {
					dataCache.invalidate(key);
					expiryMillis.remove(key);
				}
				return dataCache.getIfPresent(key);
			}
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
            synchronized (lock) {
                // Lookup and update happen under the lock, so two concurrent puts of one key
                // cannot both see no entry and both pass as first use.
                ChallengeData cachedChallengeData = challengeCache.getIfPresent(key);

                if (cachedChallengeData == null) {
                    challengeData.incrementCount();
                    challengeCache.put(key, challengeData);
                }
                else {
                    // A challenge may be presented at most maxRetryCount + 1 times
                    int currentCount = cachedChallengeData.getCount();
                    // Example with maxRetryCount 2: cached counts 0, 1 and 2 are incremented and
                    // accepted, while a cached count of 3 fails 3 >= 3 and throws.
                    if (currentCount >= maxRetryCount + 1) {
                        LOGGER.error("Max retry limit reached [max=" + maxRetryCount + "] [current=" + currentCount + "], considering it Replay Attack");
                        // The catch below catches this and rethrows it wrapped, so callers see it
                        // as the cause of the put failure.
                        throw new ChallengeStoreException("Possible Replay Attack");
                    }
                    else {
                        cachedChallengeData.incrementCount();
                        // The count was changed on the cached object itself. Putting it back
                        // counts as a write and restarts the expiry window.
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
    @SneakyThrows
    public void putvalue(String key, Map<String, String> keyvaluemap) {
        try {
            // Like HMSET: the fields are merged into the hash stored under key.
            synchronized (lock) {
                // An absent key starts an empty hash that is registered before merging, so later
                // putvalue calls add to the same map.
                Map<String, String> hash = hashCache.getIfPresent(key);
                if (hash == null) {
                    hash = new HashMap<String, String>();
                    hashCache.put(key, hash);
                }
                hash.putAll(keyvaluemap);
            }
        } catch (Exception ex) {
            LOGGER.error("Unable to put hash to cache with Key="+key);
            throw new ChallengeStoreException("Unable to put hash to cache with Key="+key, ex);
        }
    }
    
    @Override
    @SneakyThrows
	public List<String> getvalue(String key, String[] fields) {
		try {
			// Like HMGET: one value per field in field order, null for an absent field or key.
			synchronized (lock) {
				Map<String, String> hash = hashCache.getIfPresent(key);
				// Example: fields {"a","b"} against a stored hash {a=1} give [1, null]. A null
				// fields array throws and is wrapped.
				List<String> values = new ArrayList<String>(fields.length);
				for (String field : fields) {
					values.add(hash == null ? null : hash.get(field));
				}
				return values;
			}
		} catch (Exception ex) {
			LOGGER.error("Unable to get hash from cache with Key="+key);
			throw new ChallengeStoreException("Unable to get hash from cache with Key="+key, ex);
		}
	}

    @Override
    @SneakyThrows
    public void putString(String key, String cacheData) {
        try {
        	synchronized (lock) {
        		// Like SET: a plain write clears any expiry the key had.
        		dataCache.put(key, cacheData);
        		expiryMillis.remove(key);
        	}
        } catch (Exception ex) {
            LOGGER.error("Unable to put cacheData to cache with Key="+key+"value="+cacheData);
            throw new ChallengeStoreException("Unable to put cacheData to cache with Key="+key+"value="+cacheData, ex);
        }
    }

    @Override
    @SneakyThrows
    public void delete(String key) {
        try {
            challengeCache.invalidate(key);
        }catch (Exception ex) {
            throw new ChallengeStoreException("Unable to remove ChallengeData with Key = "+key, ex);
        }

    }

    @Override
    public void shutdown() {
        LOGGER.debug("Shutting down the Challenge Store service");
        // The caches are static, so this affects every instance. Later calls fail until init and
        // initCache run again. The white-list, hash and set caches are kept.
        challengeCache = null;
        // expiryMillis keeps its deadlines.
        dataCache=null;
    }

	@Override
	@SneakyThrows
	public List<WhiteList> getWhiteList(String key) {
		try {
			// The white list may not have been set yet, so a null cache reads as no list instead
			// of failing.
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
		// Same key space as putString and getvalue(key).
		return getvalue(key);
	}

	@Override
	public void setRedisValue(String key, int expiry, String value) {
		synchronized (lock) {
			// expiry is in seconds, as SETEX takes it, and applies to this key only.
			dataCache.put(key, value);
			// Example: expiry 60 at clock t gives deadline t + 60000. The long multiplier keeps
			// large expiries from overflowing int.
			expiryMillis.put(key, System.currentTimeMillis() + expiry * 1000L);
		}
	}
	
	@Override
	public void setrangeRedisValue(String key, String value) {
		// The value is written whole; an expiry the key already has is kept.
		dataCache.put(key,  value);
	}
	
	@Override
	public void deleteRedisValue(String key) {
		// The null check lets a delete after shutdown return quietly instead of throwing.
		if (dataCache != null) {
			dataCache.invalidate(key);
			expiryMillis.remove(key);
		}
	}
	
	 @Override
	 @SneakyThrows
	public void sadd(String key, String... fields) {
		try {
			synchronized (lock) {
				// An absent key starts an empty set that is registered before adding; duplicate
				// members collapse because it is a HashSet.
				Set<String> set = setCache.getIfPresent(key);
				if (set == null) {
					set = new HashSet<String>();
					setCache.put(key, set);
				}
				Collections.addAll(set, fields);
			}
		} catch (Exception ex) {
			LOGGER.error("Unable to add members to cache with Key="+key);
			throw new ChallengeStoreException("Unable to add members to cache with Key="+key, ex);
		}
	}

	    @Override
	    @SneakyThrows
	public Set<String> smembers(String key) {
		try {
			// Like SMEMBERS: a copy of the set, empty for an absent key.
			synchronized (lock) {
				Set<String> set = setCache.getIfPresent(key);
				return set == null ? new HashSet<String>() : new HashSet<String>(set);
			}
		} catch (Exception ex) {
			LOGGER.error("Unable to get members from cache with Key="+key);
			throw new ChallengeStoreException("Unable to get members from cache with Key="+key, ex);
		}
	}

    @Override
    public boolean tryGetDistributedLock(String lockKey, String requestId, int expiry) {
        synchronized (lock) {
            // Like SET NX PX: taken only when the key is absent; expiry is in milliseconds.
            if (getvalue(lockKey) != null) {
                return false;
            }
            dataCache.put(lockKey, requestId);
            expiryMillis.put(lockKey, System.currentTimeMillis() + expiry);
            return true;
        }
    }

    @Override
    public boolean releaseDistributedLock(String lockKey, String requestId) {
        synchronized (lock) {
            // Removed only while the lock still holds requestId.
            if (!requestId.equals(getvalue(lockKey))) {
                return false;
            }
            deleteRedisValue(lockKey);
            return true;
        }
    }
 
}
