/*
 * Lists the server's error conditions, each with an internal numeric code, a readable message and
 * a separate status code in a numbered band: 1200 for OK, 1400s for parameter, policy, business
 * and device checks, 1500 for unknown, 2000s for database, 3000s for protocol, and 4000s for
 * certificate and terminal checks. Callers read the three values through the IErrorCode getters.
 * forErrorCode maps an internal code back to a constant by scanning in declaration order and falls
 * back to UNKNOWN.
 */
package com.ixdario.uaf.protocol.v1.processor.exception;

import com.ixdario.uaf.common.IErrorCode;

public enum UAFErrorCode implements IErrorCode {
    /**
     * The only constant with internal code 0, so forErrorCode(0) always returns it.
     */
    OK(0, "OK", 1200),
    /**
     * Returned by forErrorCode for any internal code that no constant carries. Its own code -1
     * appears nowhere else, so looking up -1 also yields it.
     */
    UNKNOWN(-1, "Unknown error code", 1500),

    // DB
    DB_DATABASE_CONNECTION_ERROR(1, "Failed to connect to database.", 2000),
    DB_FACET_LOAD_FAILED(2, "Failed to load facet id from database", 2001),
    DB_POLICY_LOAD_FAILED(3, "Failed to load policy from database", 2002),
    DB_SYSTEM_CONFIG_LOAD_FAILED(4, "Failed to load system config from database", 2003),
    DB_ADD_DEVICE_FAILED(5, "Failed to insert device info into database", 2004),
    DB_QUERY_DEVICE_LIST_FAILED(6, "Failed to query device info from database", 2005),
    DB_DEL_DEVICE_FAILED(7, "Failed to delete device info from database", 2006),
    DB_DEL_AUTHENTICATOR_FAILED(8, "Failed to delete authenticator info from database", 2007),
    DB_QUERY_AUTHENTICATOR_FAILED(9, "Failed to query authenticator info from database", 2008),
    DB_INSERT_AUTHENTICATOR_FAILED(10, "Failed to insert authenticator info to database", 2009),
    DB_UPDATE_AUTHENTICATOR_FAILED(11, "Failed to update authenticator info to database", 2010),
    DB_QUERY_METADATA_FAILED(12, "Failed to query metadata info from database", 2011),
    DB_UPDATE_METADATA_FAILED(13, "Failed to update metadata info from database", 2012),
    DB_DEL_METADATA_FAILED(14, "Failed to delete metadata info from database", 2013),
    DB_INSERT_METADATA_FAILED(15, "Failed to insert metadata info from database", 2014),
    DB_QUERY_WHITE_LIST_FAILED(16, "Failed to load white list", 2015),
    DB_INSERT_FIDO_LOG_FAILED(17, "Failed to insert fido log into database", 2016),
    DB_INSERT_PLUGIN_DATA_FAILED(18, "Failed to insert plugin data into database", 2017),
    /**
     * Internal codes are not unique. For example, 17, 18 and 56 through 68 each appear on more
     * than one constant. So a code alone does not identify a constant.
     */
    DB_UPDATE_AUTHENTICATOR_UVS_FAILED(59, "Failed to update authenticator uvs to database", 2018),
    DB_INSERT_CERTIFICATE_FAILED(73, "Failed to insert certificate info to database", 2019),
    /**
     * forErrorCode(68) returns this constant, because it is declared before VALIDATE_FCP_HASH,
     * which has the same code.
     */
    DB_QUERY_VENDOR_LIST_FAILED(68, "Failed to load device white list from database", 2020),
    DB_QUERY_EQUIPMENT_LIST_FAILED(69, "Failed to load device black list from database", 2021),
    DB_QUERY_DEVICEID_LIST_FAILED(70, "Failed to load deviceId black list from database", 2022),
    DB_QUERY_FAILED(71, "Failed to load data from database", 2023),

    // PROTOCOL
    PROTOCOL_INVALID_UAF_RESPONSE(17, "Invalid UAF Response.", 3000),
    /**
     * Internal codes 17 and 18 on these two protocol constants repeat the last two database codes.
     * forErrorCode(17) and forErrorCode(18) therefore return DB_INSERT_FIDO_LOG_FAILED and
     * DB_INSERT_PLUGIN_DATA_FAILED, not these constants.
     */
    PROTOCOL_HEADER_VALIDATION_FAILED(18, "Failed to validate Operation Header.", 3001),
    PROTOCOL_HEADER_OP_TYPE_INVALID(19, "Failed to validate the Operation Type in Header.", 3002),
    PROTOCOL_FCP_VALIDATION_FAILED(20, "Failed to validate the Final Challenge Params.", 3003),
    PROTOCOL_POLICY_VALIDATION_FAILED(21, "Failed to validate authenticator assertion against the server policy.", 3004),
    PROTOCOL_VERSION_NOT_SUPPORTED(22, "Protocol version is not supported.", 3005),
    PROTOCOL_SERVERDATA_VALIDATION_FAILED(23, "Failed to validate the ServerData.", 3006),
    PROTOCOL_APPID_VALIDATION_FAILED(24, "Failed to validate AppID.", 3007),
    PROTOCOL_CHALLENGE_VALIDATION_FAILED(25, "Failed to validate server challenge.", 3008),
    PROTOCOL_FACETID_VALIDATION_FAILED(26, "Failed to validate facetID.", 3009),
    PROTOCOL_TLSDATA_VALIDATION_FAILED(27, "Failed to validate TLS data.", 3010),
    PROTOCOL_ASSERTION_SCHEME_INVALID(28, "Failed to validate Assertion Scheme.", 3011),
    PROTOCOL_SIGNDATA_VALIDATION_FAILED(29, "Failed to validate authenticator signed data.", 3012),
    PROTOCOL_AAID_VALIDATION_FAILED(30, "Failed to validate AAID.", 3013),
    PROTOCOL_AUTHENTICATION_MODE_INVALID(31, "Failed to validate authentication mode.", 3014),
    PROTOCOL_INVALID_AUTH_ASSERTION(32, "Failed to parse authentication assertion TLV.", 3015),
    PROTOCOL_FCP_HASH_VALIDATION_FAILED(33, "Failed to validate the FCP hash in authenticator assertion.", 3016),
    PROTOCOL_ATTESTATION_TYPE_NOT_FOUND(34, "Failed to locate the attestation type in authenticator metadata.", 3017),
    PROTOCOL_KEY_FORMAT_NOT_FOUND(35, "Failed to locate the key format in authenticator metadata.", 3018),
    PROTOCOL_TXN_DISPLAY_INFO_NOT_FOUND(36, "Failed to locate the tcDisplayPNGCharacteristics for authenticator.",
        3019),
    PROTOCOL_ALGORITHM_NOT_FOUND(37, "Failed to locate authentication algorithm in authenticator metadata.", 3020),
    PROTOCOL_INVALID_SIGN_COUNTER(38, "Invalid value of sign counter.", 3021),
    PROTOCOL_TXN_HASH_VALIDATION_FAILED(39, "Failed to validate transaction hash.", 3022),
    PROTOCOL_TLV_PARSING_FAILED(40, "Failed to parse TLV data.", 3023),
    PROTOCOL_TXN_CONTENT_CREATE_FAILED(41, "Failed to create the transaction content", 3024),
    PROTOCOL_ATTESTATION_CERT_VALIDATION_FAILED(42, "Failed to validate the attestation certificate.", 3025),
    PROTOCOL_ATTESTATION_SIGNATURE_VALIDATION_FAILED(43, "Failed to validate the attestation signature.", 3026),
    PROTOCOL_SIGNATURE_VALIDATION_FAILED(44, "Failed to validate the signature.", 3027),
    PROTOCOL_EXACT_MATCH_NOT_FOUND(45, "Failed to locate exact match for authenticator.", 3028),
    PROTOCOL_INVALID_REG_ASSERTION(46, "Failed to parse registration assertion TLV.", 3029),
    /**
     * Protocol codes so far run 17 to 46 in step with statuses 3000 to 3029. From here they jump
     * into 57 to 67, values the certificate, terminal and business groups also use.
     */
    PROTOCOL_UVI_NOT_NONE(62, "uvi can not be empty", 3030),
    PROTOCOL_ADD_UVI_MAX_LENGTH(57, "add uvi exceed max num.", 3031),
    PROTOCOL_ADD_UVI_TIME_OUT(58, "add uvi exceed time out.", 3032),
    PROTOCOL_AUTH_TYPE_FAIL(60, "auth type error.", 3033),
    PROTOCOL_GENERATE_AUTHTOKEN(64, "generate authtoken error.", 3034),
    PROTOCOL_AUTHTOKEN_NOT_FOUND(65, "authtoken not found.", 3035),
    PROTOCOL_OOB_STATUS_ERROR(66, "get oob status error.", 3036),
    DEVICE_ID_IN_BLACKLIST(67, "The deviceId in blacklist.", 3037),

    //ca 服务
    CA_SERVER_CONNECTION_FAILED(56, "CA server connection failed.", 4001),
    /**
     * forErrorCode(57) and forErrorCode(58) resolve to PROTOCOL_ADD_UVI_MAX_LENGTH and
     * PROTOCOL_ADD_UVI_TIME_OUT, which are declared earlier with the same codes.
     */
    GET_CA_CERTIFICATE_FAILED(57, "Failed to obtain the CA certificate.", 4002),
    GET_ROOT_CACERTIFICATE_FAILED(58, "Failed to obtain the Root Certificate.", 4003),
    VALIDATE_CACERTIFICATE_FAILED(59, "Failed to validate the certificate.", 4004),
    VALIDATE_SIGNATURE_FAILED(60, "Failed to validate the Signature.", 4005),
    GET_CACERTIFICATE_SIGNATUREDATA_FAILED(61, "Failed to obtain the certificate signatureData.", 4006),
    GET_CACERTIFICATE_SIGNATURE_FAILED(62, "Failed to obtain the certificate signature.", 4007),
    GET_CACERTIFICATE_PUBLICKEY_FAILED(63, "Failed to obtain the certificate publicKey.", 4008),
    VALIDATE_PKCS7_CACERTIFICATE_FAILED(64, "Failed to validate the certificate.", 4009),
    /**
     * Shares code 64 with the constant above and with PROTOCOL_GENERATE_AUTHTOKEN. A lookup of 64
     * returns PROTOCOL_GENERATE_AUTHTOKEN because it is declared first.
     */
    PARSING_PKCS7_MESSAGE_FAILED(64, "Parsing the PKCS7 message format failed.", 4010),
    CERT_COUNT_FAILED(72, "The number of certificates is greater than the maximum.", 4011),

    // 终端
    STATUS_AUTHENTICATOR_STATE_INVALID(65, "Authenticator state invalid", 4015),
    /**
     * Statuses in this group run 4015 (the constant above), then 4012, 4014 and 4013, so
     * declaration order and ordinal do not follow status order.
     */
    VALIDATE_TRANSACTIONTEXT_HASH(66, "Validate transactiontext hash failed", 4012),
    VALIDATE_FCP_HASH(68, "Validate FCP hash failed", 4014),
    VALIDATE_USER_CACERTIFICATE_FAILED(67, "Validate user cacertificate failed.", 4013),


    // Policy,biz,sys
    PARAM_VALIDATE_FAILED(47, "Failed to validate parameter", 1400),
    PARAM_INVALID_JSON(48, "Invalid JSON data", 1401),
    BIZ_POLICY_NOT_FOUND(49, "Requested policy is not available or policy do not have aaid on server.", 1402),

    BIZ_WHITE_LIST_FORBIDDEN(50, "The access is denied by FIDO Server", 1403),
    BIZ_AUTHENTICATOR_NOT_FOUND(51, "Failed to locate a registered authenticator.", 1404),
    SYS_POLICY_VERIFICATION_FAILED(52, "Policy Verification Failed.", 1405),
    SYS_CACHE_FACET_FETCH_FAILED(53, "Failed to load facet ID from cache", 1406),
    SYS_POSSIBLE_ATTACK(54, "Repeat request,Possible replay attack", 1407),
    ERROR_DEVICE_NOT_FOUND(55, "Failed to locate registered device.", 1408),
    /**
     * Code 56 also belongs to CA_SERVER_CONNECTION_FAILED, and 59 below also belongs to
     * DB_UPDATE_AUTHENTICATOR_UVS_FAILED. Both are declared earlier, so forErrorCode never returns
     * these two constants.
     */
    PROTOCOL_ADD_UVI(56, "Add uvi.", 1409),
    PROTOCOL_GO_ON_BUSINESS(59, "Registered voiceprint successful please continue the next one.", 1410),

    //设备信息校验
    DEVICE_NOT_IN_WHITELIST(60, "The device not in whitelist.", 1411),
    /**
     * Codes 60 and 61 are first declared on PROTOCOL_AUTH_TYPE_FAIL and
     * GET_CACERTIFICATE_SIGNATUREDATA_FAILED, so a lookup by code reaches neither device constant.
     * Compare constants directly or by status code instead.
     */
    DEVICE_IN_BLACKLIST(61, "The device in blacklist.", 1412),

    //鉴权失败
    FAIL_TO_AUTHENTICATOR(63, "Failed to authenticate.", 1413),
    ;


    /**
     * Assigned only in the constructor, so each constant keeps the values written in its
     * declaration.
     */
    private int code;
    private int statusCode;
    private String message;

    /**
     * Takes the message second and the status last, which differs from the field order. In
     * DB_QUERY_FAILED(71, ..., 2023), 71 is the internal code and 2023 is the status.
     */
    private UAFErrorCode(int code, String message, int statusCode) {
        this.code = code;
        this.message = message;
        this.statusCode = statusCode;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Shows the internal code and message but neither the status nor the constant name. Log
        // lines for constants that share a code, such as 17, differ only by message; name() still
        // gives the constant name.
        return "ErrorCode=[" + code + "], Message=[" + message + "]";
    }

    /**
     * Walks values() in declaration order and returns the first constant whose internal code
     * matches. For example, forErrorCode(17) stops at DB_INSERT_FIDO_LOG_FAILED before reaching
     * PROTOCOL_INVALID_UAF_RESPONSE, and forErrorCode(999) scans the whole list and returns
     * UNKNOWN.
     */
    public static UAFErrorCode forErrorCode(int code) {
        for (UAFErrorCode errorCode : UAFErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }

}
