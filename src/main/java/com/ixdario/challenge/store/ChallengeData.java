/*
 * A stored challenge entry that exposes its key and a count the store increments.
 */
package com.ixdario.challenge.store;

import java.io.Serializable;

public interface ChallengeData extends Serializable {

    String getKey();

    int getCount();

    int incrementCount();

}
