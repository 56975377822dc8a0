/*
 * Challenge record for a challenge store, identified by a key built from the challenge bytes and a
 * timestamp, with a retry counter; equality and hashing use only the key.
 */
package com.ixdario.uaf.common.service.challengestore;

import com.ixdario.challenge.store.ChallengeData;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UAFChallengeData implements ChallengeData, Serializable {
  private static final long serialVersionUID = -2856306299545700126L;
  private final String key_;
  private int retryCount_ = 0;
  private static final Logger LOG = LogManager.getLogger(UAFChallengeData.class);

  public UAFChallengeData(byte[] challenge, long timeStampMillis) {
    key_ = createKey(challenge, timeStampMillis);
  }

  @Override
  public String getKey() {
    return key_;
  }

  /**
   * A failure while building the key is logged and leaves the key null rather than failing
   * construction.
   */
  private String createKey(byte[] challenge, long timeStampMillis) {
    try {
      return UAFChallengeStoreUtil.createChallengeDataKey(challenge, timeStampMillis);
    } catch (Exception e) {
      LOG.error("Error creating challenge data key ", e);
      return null;
    }

  }
  @Override
  public int getCount() {
    return retryCount_;
  }

  @Override
  public int incrementCount() {
    // Pre-increment returns the new count, so the first call gives 1.
    return ++retryCount_;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null key hashes to 31.
    result = prime * result + ((key_ == null) ? 0 : key_.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (obj instanceof UAFChallengeData) {
      UAFChallengeData rhs = (UAFChallengeData) obj;
      if (this.key_ != null)
        return this.key_.equals(rhs.key_);
      else if (rhs.key_ != null)
        return false;
    }
    // A record with a null key equals no record, itself included.
    return false; 
  }
}
