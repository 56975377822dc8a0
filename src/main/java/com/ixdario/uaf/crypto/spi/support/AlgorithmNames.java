package com.ixdario.uaf.crypto.spi.support;

import java.util.Arrays;
import java.util.List;

/**
 * Defines constants for identifying different types of cryptographic algorithms.
 */
public class AlgorithmNames {
	/**
	 * The name of the {@link DataCipher} for server data.
	 */
	public static String serverDataCipher = "serverDataCipher";

	/**
	 * The name of the {@link DataCipher} for password protected data.
	 */
	public static String passwordCipher = "passwordCipher";

	/**
	 * The name of the {@link ByteTransform} used for data hashes.
	 */
	public static String dataHash = "dataHash";

    /**
     * The name of the {@link ByteTransform} for HMAC calculation.
     */
    public static String hmac = "HMAC";
    
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws. The fields are non-final, so
     * the list holds their values at call time.
     */
    public static List<String> getNames() {
    	return Arrays.asList(
    		serverDataCipher,
    		passwordCipher,
    		dataHash,
			hmac
    	);
    }
}
