package com.ixdario.uaf.servlet.v1.validation;

/**
 * A maxLength of -1 disables the length check, and a null pattern skips matching.
 */
public class ValidationCriteria<T> {
	Class<T> type;
	int maxLength;
	String pattern;
	
	//blank values are accepted when set
	boolean allowBlank;
	//null values are rejected when set
	boolean required;

	public ValidationCriteria(Class<T> type, int maxLength, String pattern, boolean allowBlank, boolean required) {
		this.type = type;
		this.maxLength = maxLength;
		this.pattern = pattern;
		this.allowBlank = allowBlank;
		this.required = required;
	}
}
