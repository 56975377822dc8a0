package com.ixdario.util;

import java.util.UUID;

/**
 * Creates the ids used as VARCHAR primary keys.
 */
public class IdGenerator {

    /**
     * Returns a random UUID as 32 lower-case hex characters without dashes.
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
