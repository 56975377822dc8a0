/*
 * Checked exception that carries the name of a rejected parameter and the reason. The constructor
 * builds the text once: keyID with INVALID_TYPE gives "Parameter- keyID is INVALID_TYPE", which
 * getValidationMessage and toString both return.
 */
package com.ixdario.uaf.servlet.v1.validation;

import com.ixdario.uaf.servlet.v1.validation.Validator.ValidationResult;

public class ValidationException extends Exception {
	private String parameterName;

	public String getValidationMessage() {
		return message;
	}

	private ValidationResult result = ValidationResult.NONE;
	private String message= null;

	public ValidationException(String paramName, ValidationResult validationResult) {
		this.parameterName = paramName;
		this.result = validationResult;
		message = ("Parameter- "+paramName+" is "+validationResult);
		
	}
	@Override
	public String toString(){
		return "ValidationException ["+message+"]"; 
	}


}
