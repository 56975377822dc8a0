/*
 * Checks named request parameters against a fixed table of rules, and picks the UAF response whose
 * protocol version matches a reference version. validate looks up a parameter's criteria by name
 * and calls validateValue. validateValue tests null, blank, length, type and pattern in that order
 * and returns the first failure as a ValidationResult, which validate turns into a
 * ValidationException. The table is built once when the class loads and is shared by all callers.
 * validateDeviceDetails does not use the table and applies its own length limits to a
 * DeviceDetails object.
 */
package com.ixdario.uaf.servlet.v1.validation;

import com.ixdario.uaf.common.UAFRuntimeException;
import com.ixdario.uaf.protocol.v1.schema.AuthenticationResponse;
import com.ixdario.uaf.protocol.v1.schema.DeviceDetails;
import com.ixdario.uaf.protocol.v1.schema.RegistrationResponse;
import com.ixdario.uaf.protocol.v1.schema.Version;
import com.ixdario.util.Convert;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class Validator {

	/**
	 * validateValue returns NONE when every check passes, and otherwise one of EMPTY,
	 * INVALID_LENGTH, INVALID_TYPE or INVALID_CHARACTERS.
	 */
	public enum ValidationResult {
		NONE,
		EMPTY, INVALID_LENGTH, INVALID_TYPE, INVALID_CHARACTERS,DIFFERENCE,SUPPORT_ONE_TYPE
	}

	/**
	 * Keys must match the names passed to validate exactly, including case.
	 */
	private static Map <String,ValidationCriteria<?>> criteriaByName = buildCriteria();


	/**
	 * Each entry gives the type, the maximum trimmed length, an optional regex, whether a blank
	 * value is accepted and whether null is rejected. A name with no entry makes validate throw
	 * IllegalArgumentException, not ValidationException.
	 */
	public static Map<String, ValidationCriteria<?>> buildCriteria(){
		Map<String, ValidationCriteria<?>> criteriaMap = new HashMap<>();

		criteriaMap.put("deviceID", new ValidationCriteria<>(String.class, 128, null, false, true));
		// transType must be exactly two digits: "05" passes, "5" fails the pattern with
		// INVALID_CHARACTERS, and "123" fails the earlier length check with INVALID_LENGTH.
		criteriaMap.put("transType", new ValidationCriteria<>(String.class, 2, "^[0-9]{2}$", false, true));
		criteriaMap.put("authType", new ValidationCriteria<>(String.class, 2, "^[0-9]{2}$", false, true));
		// from is not required, so null passes; a value that is present must be two characters,
		// each 0 or 1.
		criteriaMap.put("from", new ValidationCriteria<>(String.class, 2, "^[0-1]{2}$", false, false));
		criteriaMap.put("opType", new ValidationCriteria<>(String.class, 2, "^[0-9]{2}$", false, true));
		
		criteriaMap.put("appID", new ValidationCriteria<>(String.class, 128, null, false, true));
		criteriaMap.put("transactionText", new ValidationCriteria<>(Base64.class, 4096, null , false, false ));
		criteriaMap.put("userName", new ValidationCriteria<>(String.class, 128, null , false, true ));
		criteriaMap.put("policyName", new ValidationCriteria<>(String.class, 256, null, false, true));
		criteriaMap.put("uafResponse", new ValidationCriteria<>(String.class, 500000, null, false, true));
		criteriaMap.put("keyID", new ValidationCriteria<>(Base64.class, 100, null, false, true));
		// The pattern alone needs nine characters and the limit is nine, so the trimmed value must
		// be exactly four characters, '#', four characters, for example "ABCD#0001".
		criteriaMap.put("aaid", new ValidationCriteria<>(String.class, 9, ".{4}#.{4}", false, true));
		criteriaMap.put("uvi", new ValidationCriteria<>(Base64.class, 44, null, false, true));
		// "7" parses as an Integer but fails the pattern with INVALID_CHARACTERS; "x" fails
		// earlier with INVALID_TYPE.
		criteriaMap.put("uviStatus", new ValidationCriteria<>(Integer.class, 1, "^[0-4]$" ,false, true));
		criteriaMap.put("transNo", new ValidationCriteria<>(String.class, 128, null, false, true));
		criteriaMap.put("deviceName", new ValidationCriteria<>(String.class, 64, null, false, true));
		criteriaMap.put("deviceAliasName", new ValidationCriteria<>(String.class, 128, null, true,false));
		criteriaMap.put("deviceType", new ValidationCriteria<>(String.class, 64, null, false, true));
		criteriaMap.put("osType", new ValidationCriteria<>(String.class, 16, null , false, true));
		criteriaMap.put("osVersion", new ValidationCriteria<>(String.class, 64, null , false, true));
		criteriaMap.put("rf1", new ValidationCriteria<>(String.class, 64, null , true, false));
		criteriaMap.put("rf2", new ValidationCriteria<>(String.class, 64, null, true, false));
		criteriaMap.put("mobile", new ValidationCriteria<>(String.class, 20, null , true, false));
		criteriaMap.put("additionuvi", new ValidationCriteria<>(String.class, 500000, null , false, true));
		criteriaMap.put("authToken", new ValidationCriteria<>(String.class, 64,  null, false, true));
		criteriaMap.put("authData", new ValidationCriteria<>(String.class, 500000, null, false, true));

		criteriaMap.put("scanData", new ValidationCriteria<>(String.class, 500000, null, true, false));
		
		return criteriaMap;
	}


	/**
	 * Unknown names throw an unchecked IllegalArgumentException; a rule failure throws the checked
	 * ValidationException.
	 */
	public static void validate(String name, String value) throws ValidationException{
		ValidationCriteria<?> criteria = criteriaByName.get(name);
		if(criteria != null){
			ValidationResult result = validateValue(criteria, value);
			if(result != ValidationResult.NONE)
				throw new ValidationException(name, result);

		}else{
			throw new IllegalArgumentException("Validation is not supported for - " + name);
		}
	}

	/**
	 * A null or empty list fails as EMPTY. Values are checked in list order and the first failure
	 * is thrown, so values after it are not checked.
	 */
	public static void validateAll(String name, List<String> values) throws ValidationException{
		if(null != values && values.size() > 0){
			for(String value : values){
				validate(name, value);
			}
		}else{
			throw new ValidationException(name, ValidationResult.EMPTY);
		}
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, so a value is never reported
	 * for more than one reason.
	 */
	public static ValidationResult validateValue(ValidationCriteria<?> criteria, String value){
		if(criteria != null){
			if (value == null){
				if (criteria.required){
					return ValidationResult.EMPTY;
				}
				return ValidationResult.NONE;

			}
			// Blankness is judged after trim: "   " passes for rf1, which allows blanks, but gives
			// EMPTY for userName. An accepted blank value skips the length, type and pattern
			// checks.
			if(value != null && value.trim().isEmpty()){
				if(criteria.allowBlank){ 
					return ValidationResult.NONE;
				}
				return ValidationResult.EMPTY;

			}

			// Length is measured after trim but the pattern sees the raw value, so for transType "
			// 12  " passes the length check and then fails the pattern with INVALID_CHARACTERS.
			if(!isLengthValid(value, criteria.maxLength))
				return ValidationResult.INVALID_LENGTH;

			if(!isTypeValid(criteria.type, value))
				return ValidationResult.INVALID_TYPE;

			if(criteria.pattern != null){
				if(!matchesPattern(criteria.pattern, value)){
					return ValidationResult.INVALID_CHARACTERS;
				}
			}

			return ValidationResult.NONE;
		}else{
			// Thrown only when a caller passes null criteria directly; validate never does this.
			throw new IllegalArgumentException("Passed in ValidationCriteria argument is null for value - " + value);
		}
	}

	/*****************
	 * Type validations
	 ******************/
	public static boolean isBoolean(String value){
		// Trims and ignores case, so " TRUE " is accepted.
		return value != null && !value.isEmpty() && (value.trim().equalsIgnoreCase("false") || value.trim().equalsIgnoreCase("true"));
	}

	private static boolean isUrl(String value){
		try {
			new URL(value);
			return true;
		} catch (MalformedURLException ex) {
		}
		return false;
	}

	/**
	 * new URI accepts relative references such as "abc" but rejects characters such as a space.
	 */
	private static boolean isUri(String value){
		try {
			new URI(value);
			return true;
		} catch (URISyntaxException ex) {
		}
		return false;
	}

	/**
	 * A null or empty value gives false without calling Convert.
	 */
	private static boolean isBase64(String value){
		boolean retVal = false;
		if(value != null && !value.isEmpty()){
			retVal = Convert.isBase64(value);
		}
		return retVal;
	}

	/**
	 * Types are compared by identity with the class objects listed below; any other type throws
	 * IllegalArgumentException.
	 */
	private static <T> boolean isTypeValid(Class<T> type, String value){
		if(type == Boolean.class){
			return isBoolean(value);
		}else if(type == Base64.class){
			return isBase64(value);
		}else if(type == String.class){
			//any value is valid for a string type value
			return true;
		}else if(type == Integer.class){
			try {
				// The value is parsed without trimming, so " 3" fails as INVALID_TYPE while "+3"
				// passes.
				Integer.parseInt(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}else if(type == URL.class){
			return isUrl(value);
		}else if(type == URI.class){
			return isUri(value);
		}else{
			throw new IllegalArgumentException("Validation is not supported for type - " + type);
		}	
	}

	/*****************
	 * End Type validations
	 ******************/


	/**
	 * Picks the response carrying the default protocol version; two consecutive
	 * responses with the same version are rejected.
	 * @param regResp
	 * @return
	 */
	public static RegistrationResponse selectRegistrationResponse(  List<RegistrationResponse> regResp ) {
		// verNo holds the previous element's version, so each element is compared only with the
		// one before it.
		Version verNo = null;
		// The reference version comes from Version's no-argument constructor, and compareTo == 0
		// decides a match. With versions [A, B, A] where A matches, nothing is thrown and the
		// third element is returned, because a later match replaces an earlier one. An empty list,
		// or one with no match, returns null.
		Version minVer = new Version();
			
		RegistrationResponse elemReturn = null;
		for (RegistrationResponse el : regResp) {
			Version curVer = el.getOperationHeader().getProtocolVersion();
			if (verNo != null && curVer.compareTo( verNo ) == 0) {
				throw new UAFRuntimeException( "Two UAF responses can't have same version." );
			}			
			if ( curVer.compareTo(minVer) == 0) {
				elemReturn = el;
			}			
			verNo = curVer;
		}
		return elemReturn;
	}

	/**
	 * Same selection as selectRegistrationResponse but for authentication responses; the two
	 * methods should be changed together.
	 */
	public static AuthenticationResponse selectAuthenticationResponse(  List<AuthenticationResponse> authResp ) {
		Version verNo = null;
		Version minVer = new Version();
			
		AuthenticationResponse elemReturn = null;
		for (AuthenticationResponse el : authResp) {
			Version curVer = el.getOperationHeader().getProtocolVersion();
			if (verNo != null && curVer.compareTo( verNo ) == 0) {
				throw new UAFRuntimeException( "Two UAF responses can't have same version." );
			}			
			if ( curVer.compareTo(minVer) == 0) {
				elemReturn = el;
			}			
			verNo = curVer;
		}
		return elemReturn;
	}
	
	private static boolean isLengthValid(String value, int maxLength){
		// A maxLength of -1 turns the check off; no entry in the table uses it.
		return maxLength == -1 || (value != null && value.trim().length() <= maxLength);
	}

	private static boolean matchesPattern(String pattern, String value){
		// The regex is compiled on every call. find succeeds if any part of the value matches, so
		// only the ^ and $ anchors make a pattern cover the whole value.
		return Pattern.compile(pattern).matcher(value).find();
	}
	
	/**
	 * A null argument and null fields both pass. Lengths here are measured without trim, unlike in
	 * the table, and the first limit exceeded is thrown. imei and mac are checked only here.
	 */
	public static void validateDeviceDetails(DeviceDetails deviceDetails) throws ValidationException{
		if( null != deviceDetails){
			if( null != deviceDetails.getDeviceID() && deviceDetails.getDeviceID().length() > 128){
				throw new ValidationException( "deviceID", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getDeviceName() && deviceDetails.getDeviceName().length() > 64){
				throw new ValidationException( "deviceName", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getDeviceAliasName() && deviceDetails.getDeviceAliasName().length() > 128){
				throw new ValidationException( "deviceAliasName", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getDeviceType() && deviceDetails.getDeviceType().length() > 64){
				throw new ValidationException( "deviceType", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getOsType() && deviceDetails.getOsType().length() > 16){
				throw new ValidationException( "osType", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getOsVersion() && deviceDetails.getOsVersion().length() > 64){
				throw new ValidationException( "osVersion", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getImei() && deviceDetails.getImei().length() > 64){
				throw new ValidationException( "imei", ValidationResult.INVALID_LENGTH );
			}
			if(null != deviceDetails.getMac() && deviceDetails.getMac().length() > 64){
				throw new ValidationException( "mac", ValidationResult.INVALID_LENGTH );
			}
			
		}
	}

}
