package com.ixdario.uaf.protocol.v1.schema;

/**
 * Accuracy descriptor parameters for pattern based user verification.
 */
public class PatternAccuracyDescriptor {

	private long minComplexity;
	
	private long maxRetries;
	
	private long blockSlowdown;
}
