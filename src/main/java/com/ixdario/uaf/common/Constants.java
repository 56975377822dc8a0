/*
 * Gathers string keys, numeric codes and enums shared by the UAF code. Most enums pair a wire
 * value (a code string, an int or short tag, or a single bit) with a name, and offer static
 * lookups that scan values() in declaration order. Lookups differ on a miss: some return null
 * (Method, AuthenticatorStatus, AuthenticatorSpecStatus, Operation.forID), most throw
 * IllegalArgumentException, and DBMS.from throws UAFRuntimeException. SecureDisplay, KeyProtection
 * and AttachmentHint convert both ways between a bit mask and a list, while MatcherProtection and
 * UserVerification only decode, keeping the first match. No member is written after class and enum
 * initialization.
 */
package com.ixdario.uaf.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Constants holder class. This class holds all the constants.
 */

public class Constants
{
    /**
     * Its one use is in UAFV1AssertionTag.getTagForValue, which logs unmatched tag values at debug
     * level.
     */
    private static final Logger LOG = LogManager.getLogger(Constants.class);
    
    public static final String PARAM_USERNAME = "userName";
    public static final String PARAM_POLICY = "policy";
    public static final String PARAM_STEPUP = "stepup";
    public static final String PARAM_TX_TEXT = "transactionText";
    public static final String PARAM_KEYID = "keyid";
    public static final String PARAM_AAID = "aaid";
    
    /**
     * Both this and the next constant hold the same string, so code comparing against either
     * matches the same input.
     */
    public static final String MFAC_REG_ID_FOR_PUSH = "notify";
    public static final String PN_AND_SENDER_ID_FOR_PUSH = "notify";
    
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failure";
    
    /**
     * Declared as a boxed Integer; comparing two Integer references with == checks identity, and
     * 400 lies outside the small cached range, so compare with equals or unbox first.
     */
    public static final Integer REST_RESPONSE_HTTP_ERROR_CODE = 400;
    public static final String UTF_8 = "UTF-8";
    
    public static final String CONST_CONTEXT = "context";
    public static final String CONST_APPLICATION = "application";
    public static final String CONST_FIDO_UAF = "fido+uaf";
    
    /**
     * Same media type as CONST_APPLICATION + "/" + CONST_FIDO_UAF with a charset parameter
     * appended, so an exact comparison against a bare "application/fido+uaf" will not match it.
     */
    public static final String UAF_CONTENT_TYPE = "application/fido+uaf; charset=UTF-8";
    /**
     * Carries a charset suffix, so it is not equal to ContentType.JSON's mime type and
     * ContentType.forName rejects it.
     */
    public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
    
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String EXPIRED = "Expired";
    
    public static final String SECOND_DEVICE_QR_CODE = "qrCode";
    public static final String SECOND_DEVICE_PUSH_NOTIFICATION = "push";
    
    /**
     * Equal to the standard Java certificate type name accepted by CertificateFactory.getInstance.
     */
    public static final String JCE_X509_TYPE = "X.509";
    public static final String UAF_DBMS_NAME = "uaf.dbms.name";
    public static final String WHITE_LIST_KEY = "uaf.whiteList";
    public static final String POLICY_NAME_PREFIX = "POLICY_";
    public static final String APP_ID = "{APPID}";
    
    /**
     * Dotted key names for the challenge store; the strings themselves hold no settings.
     */
    public static final String REDIS_TIME_OUT = "uaf.challenge.store.redis.client.request.timeout.seconds";
    public static final String REDIS_SERVERS = "uaf.challenge.store.redis.sentinel.servers";
    public static final String REDIS_DATA_NUMBER = "uaf.challenge.store.redis.server.database.number";
    public static final String REDIS_PASSWORD = "uaf.challenge.store.redis.server.encrypted.password";
    public static final String REDIS_MASTER_NAME = "uaf.challenge.store.redis.server.master.name";
    public static final String REDIS_ENCRYPT = "uaf.challenge.store.redis.server.should.encrypt.data";
    /**
     * Same string as UAP_APP_ID_CACHE_KEY, so both constants address one key.
     */
    public static final String UAP_APP_ID = "uaf.application.id";
    /**
     * Keys ending in a dot take a suffix: appending an identifier gives, for example,
     * "uaf.auth.context." + "u1" = "uaf.auth.context.u1".
     */
    public static final String UAP_AUTH_CONTEXT_CACHE_KEY = "uaf.auth.context.";
    public static final String UAP_REQ_CONTEXT_CACHE_KEY = "uaf.req.context.";
    public static final String UAP_UVS_MATCH_CACHE_KEY = "uaf.uvs.match";
    public static final String UAP_APP_ID_CACHE_KEY = "uaf.application.id";
    public static final String UAP_EXACT_MATCH_CACHE_KEY = "uaf.exact.match";
    /**
     * Like the two prefixes above, the spec and cache keys ending in a dot take a suffix;
     * UAP_SPEC_LIST has no trailing dot.
     */
    public static final String UAP_SPEC_AAID = "uaf.challenge.store.redis.spec.aaid.";
    public static final String UAP_SPEC_ID = "uaf.challenge.store.redis.spec.id.";
    public static final String UAP_SPEC_LIST = "uaf.challenge.store.redis.spec.list";
    public static final String CACHE_VENDOR_ALLOW = "uaf.cache.vendor.allow.";
    public static final String CACHE_EQUIPMENT_FORBID = "uaf.cache.equipment.forbid.";
    public static final String CACHE_DEVICE_FORBID = "uaf.cache.device.forbid.";
    
    public static final int PERFORM_MODEL_LEVEL_1 = 1;
    public static final int PERFORM_MODEL_LEVEL_2 = 2;
    public static final int PERFORM_MODEL_LEVEL_3 = 3;
    public static final int PERFORM_MODEL_LEVEL_4 = 4;
    
    public static final String MAX_CERT_NUM = "9803976fe6fe4a769ac1e2113b55bd7b";
    public static final String CERT_DEVICE_TYPE = "96c217d86408471b971e98c41a402988";
    
    /**
     * Maps each state to an int 0 to 4 in declaration order; unlike AuthenticatorStatus there is
     * no reverse lookup, so callers compare getStatus() results themselves.
     */
    public static enum OOBStatus
    {
        NONE_SCANCODE(0), SCANCODE(1), APP_AUTH(2),SERVER_AUTH(3),AUTH_FAIL(4);
        
        /**
         * The -1 initializer is always overwritten by the constructor, so getStatus never returns
         * it.
         */
        private int status = -1;
        
        OOBStatus(int status)
        {
            this.status = status;
        }
        
        public int getStatus()
        {
            return status;
        }
    }
    
    /**
     * Pairs each operation name with a unique operType from 0 to 16, so either value finds the
     * constant.
     */
    public static enum Method
    {
        REG_STATUS("regStatus", 0),
        REG_INIT("regInit", 1),
        REG_FINISH("regFisnish", 2),
        AUTH_INIT("authInit", 3),
        AUTH_FINISH("authFinish", 4),
        DEREG_ONE("delete", 5),
        DEREG_ALL("deleteAll", 6),
        DEVICE_SUPPORT("deviceSupport", 7),
        DEVICE_LIST("deviceList", 8),
        IDAUTH_INIT("idauthInit", 9),
        IDAUTH_FINISH("idauthFinish", 10),
        ADD_UVI("addUvi", 11),
        OOBAUTH_INIT("oobAuthInit", 12),
        OOBAUTH_FINISH("oobAuthFinish", 13),
        OOB_GENERATE("oobGenerate", 14),
        OOB_STATUS("oobStatus", 15),
        
        GET_USER_INFO("getUserInfo", 16);
        
        private String methodName;
        
        private int operType;
        
        private Method(String methodName, int operType)
        {
            this.methodName = methodName;
            this.operType = operType;
        }
        
        public String getMethodName()
        {
            return methodName;
        }
        
        public int getOperType()
        {
            return operType;
        }
        
        /**
         * Linear, case-sensitive scan that returns null for an unknown or null name, since
         * equals(null) is false; the name must match exactly as declared, so
         * forMethod("regFisnish") gives REG_FINISH.
         */
        public static Method forMethod(String name)
        {
            for (Method method : Method.values())
            {
                if (method.getMethodName().equals(name))
                {
                    return method;
                }
            }
            return null;
        }
        
        /**
         * Returns null for any operType outside 0 to 16; for example 8 gives DEVICE_LIST and 17
         * gives null.
         */
        public static Method forMethodByOperType(int operType)
        {
            for (Method method : Method.values())
            {
                if (method.getOperType() == operType)
                {
                    return method;
                }
            }
            return null;
        }
    }
    
    /**
     * Two-character codes "00" and "01"; there is no reverse lookup.
     */
    public static enum DeregFrom
    {
        CLIENT("00"), SERVER("01");
        
        private String from;
        
        private DeregFrom(String from)
        {
            this.from = from;
        }
        
        public String getFrom()
        {
            return from;
        }
    }
    
    /**
     * Codes are two-character strings in three groups, 00 to 03, 10 to 14 and 20 to 21; only the
     * strings are exposed, with no lookup from code to constant.
     */
    public static enum AuthType
    {
        FINGERPRINT("00"), EYEPRINT("01"), FACEPRINT("02"), GESTUREPRINT("03"), REMOTE_FACEPRINT("10"), REMOTE_VOICEPRINT(
                "11"), REMOTE_IDAUTH(
                "12"), REMOTE_IDFACEAUTH("13"), REMOTE_OOBAUTH("14"),CERT_FINGERPRINT("20"),CERT_PIN("21");
        
        private String authType;
        
        private AuthType(String authType)
        {
            this.authType = authType;
        }
        
        public String getAuthType()
        {
            return authType;
        }
        
        /**
         * Exact string match against every code; "0", " 00" or null all return false, and "14"
         * returns true.
         */
        public static boolean isAuthType(String authType)
        {
            for (AuthType type : AuthType.values())
            {
                if (type.getAuthType().equals(authType))
                {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Two-character codes with no reverse lookup from a code to its constant.
     */
    public static enum OPType
    {
        REGIST("00"), REGIST_SIGNLE("01");
        
        private String opType;
        
        private OPType(String opType)
        {
            this.opType = opType;
        }
        
        public String getOpType()
        {
            return opType;
        }
    }
    /**
     * Each constant owns one bit from 1 to 16, so any subset packs into an int of at most 31 and
     * unpacks without loss.
     */
    public static enum SecureDisplay
    {
        SECURE_DISPLAY_ANY(1, "any"),
        
        SECURE_DISPLAY_PRIVILEGED_SOFTWARE(1 << 1, "software"),
        
        SECURE_DISPLAY_TEE(1 << 2, "TEE"),
        
        SECURE_DISPLAY_HARDWARE(1 << 3, "hardware"),
        
        SECURE_DISPLAY_REMOTE(1 << 4, "remote");
        
        
        private int display;
        
        private String name;

        public int getDisplay()
        {
            return display;
        }

        public String getName()
        {
            return name;
        }
        
        private SecureDisplay(int display, String name)
        {
            this.display = display;
            this.name = name;
        }
        
        /**
         * Matches the name exactly as declared, so "TEE" succeeds but "tee" throws rather than
         * returning null.
         */
        public static SecureDisplay forName(String name)
        {
            for (SecureDisplay sd : values())
            {
                if (sd.name.equals(name))
                {
                    return sd;
                }
            }
            throw new IllegalArgumentException("Invalid secure display: " + name);
        }
        
        /**
         * Collects every constant whose bit is set, in declaration order, ignoring bits above 16.
         * Example: 5 = 1 | 4 gives [SECURE_DISPLAY_ANY, SECURE_DISPLAY_TEE]; 32 has no known bit
         * and gives null, not an empty list.
         */
        public static List<SecureDisplay> forValue(int value)
        {
            List<SecureDisplay> sds = new ArrayList<SecureDisplay>();
            for (SecureDisplay sd : values())
            {
                if ((value & sd.display) == sd.display)
                {
                    sds.add(sd);
                }
            }
            // An empty result is reported as null, so callers check before passing it to
            // computeDisplay, whose loop would throw NullPointerException on null.
            if (sds.isEmpty())
            {
                return null;
            }
            return sds;
        }
        
        /**
         * ORs the bits together; an empty list gives 0 and duplicates add nothing, so
         * computeDisplay(forValue(5)) returns 5.
         */
        public static int computeDisplay(List<SecureDisplay> sds)
        {
            int ret = 0;
            for (SecureDisplay sd : sds)
            {
                ret = ret | sd.display;
            }
            return ret;
        }
    }
    
    /**
     * Same single-bit scheme as SecureDisplay, bits 1 to 16, stored as int but returned as long by
     * getProtection and computeProtection.
     */
    public static enum KeyProtection
    {
        KEY_PROTECTION_SOFTWARE(1, "software"),
        
        KEY_PROTECTION_HARDWARE(1 << 1, "hardware"),
        
        KEY_PROTECTION_TEE(1 << 2, "TEE"),
        
        KEY_PROTECTION_SECURE_ELEMENT(1 << 3, "secure_element"),
        
        KEY_PROTECTION_REMOTE_HANDLE(1 << 4, "remote");
        
        
        private int protection;
        
        private String name;

        /**
         * Widens the int bit to long; the value never exceeds 16.
         */
        public long getProtection()
        {
            return protection;
        }

        public String getName()
        {
            return name;
        }
        
        private KeyProtection(int protection, String name)
        {
            this.protection = protection;
            this.name = name;
        }
        
        /**
         * Exact match on the declared name, so "secure_element" and "TEE" succeed while
         * "SECURE_ELEMENT" throws IllegalArgumentException.
         */
        public static KeyProtection forName(String name)
        {
            for (KeyProtection kp : values())
            {
                if (kp.name.equals(name))
                {
                    return kp;
                }
            }
            throw new IllegalArgumentException("Invalid key protection: " + name);
        }
        
        /**
         * Returns every matching constant in declaration order, or null when none match. Example:
         * 10 = 2 | 8 gives [KEY_PROTECTION_HARDWARE, KEY_PROTECTION_SECURE_ELEMENT].
         */
        public static List<KeyProtection> forValue(int value)
        {
            List<KeyProtection> kps = new ArrayList<KeyProtection>();
            for (KeyProtection kp : values())
            {
                if ((value & kp.protection) == kp.protection)
                {
                    kps.add(kp);
                }
            }
            if (kps.isEmpty())
            {
                return null;
            }
            return kps;
        }
        
        /**
         * Accumulates in an int and widens on return; [KEY_PROTECTION_SOFTWARE,
         * KEY_PROTECTION_TEE] gives 1 | 4 = 5, and an empty list gives 0.
         */
        public static long computeProtection(List<KeyProtection> kps)
        {
            int ret = 0;
            for (KeyProtection kp : kps)
            {
                ret = ret | kp.protection;
            }
            return ret;
        }
    }
    
    /**
     * Single bits 1, 2 and 4.
     */
    public static enum MatcherProtection
    {
        MATCHER_PROTECTION_SOFTWARE(1 << 0, "software"), 
        
        MATCHER_PROTECTION_TEE(1 << 1, "tee"), 
        
        MATCHER_PROTECTION_ON_CHIP(1 << 2, "chip");
        
        private int value;
        
        private String name;
        
        private MatcherProtection(int value, String name)
        {
            this.value = value;
            this.name = name;
        }
        
        public int getValue()
        {
            return value;
        }
        
        public String getName()
        {
            return name;
        }
        
        /**
         * Unlike the other mask lookups, this returns a one-element list: the first constant, in
         * declaration order, whose bits are all set in value. Example: 2 gives
         * [MATCHER_PROTECTION_TEE]. A value with none of the three bits set, such as 0, throws
         * IllegalArgumentException.
         */
        public static List<MatcherProtection> forValue(int value)
        {
            List<MatcherProtection> mps = new ArrayList<MatcherProtection>();
            
            for (final MatcherProtection val : MatcherProtection.values())
            {
                if ((value & val.value) == val.value)
                {
                    mps.add(val);
                    
                    return mps;
                }
            }
            
            throw new IllegalArgumentException("Invalid value of MatcherProtection tag[" + value + "]");
        }
    }

    /**
     * Eleven single bits from 1 (presence) to 1024 (all), held as long.
     */
    public static enum UserVerification
    {
        USER_VERIFY_PRESENCE(1, "presence"),

        USER_VERIFY_FINGERPRINT(1 << 1, "fingerprint"),

        USER_VERIFY_PASSCODE(1 << 2, "passcode"),

        USER_VERIFY_VOICEPRINT(1 << 3, "voiceprint"),

        USER_VERIFY_FACEPRINT(1 << 4, "faceprint"),

        USER_VERIFY_LOCATION(1 << 5, "location"),

        USER_VERIFY_EYEPRINT(1 << 6, "eyeprint"),
        
        USER_VERIFY_PATTERN(1 << 7, "pattern"),
        
        USER_VERIFY_HANDPRINT(1 << 8, "handprint"),
        
        USER_VERIFY_NONE(1 << 9, "none"),
        
        USER_VERIFY_ALL(1 << 10, "all");

        private long value;

        private String name;

        private UserVerification(long value, String name)
        {
            this.value = value;
            this.name = name;
        }
        
        public long getValue()
        {
            return value;
        }
        
        public String getName()
        {
            return name;
        }
        
        /**
         * Like MatcherProtection.forValue, stops at the first constant in declaration order whose
         * bit is set and returns it alone; the int argument is widened to long for the test.
         * Example: 6 = 2 | 4 gives only [USER_VERIFY_FINGERPRINT], 3 gives [USER_VERIFY_PRESENCE],
         * and 0 or 2048 throws IllegalArgumentException.
         */
        public static List<UserVerification> forValue(int value)
        {
            List<UserVerification> uvs = new ArrayList<UserVerification>();
            
            for (final UserVerification val : UserVerification.values())
            {
                if ((value & val.value) == val.value)
                {
                    uvs.add(val);
                    
                    return uvs;
                }
            }
            
            throw new IllegalArgumentException("Invalid value of UserVerification tag[" + value + "]");
        }
    }
    
    /**
     * Eight single bits from 1 to 128, held and combined as long throughout.
     */
    public static enum AttachmentHint
    {
        ATTACHMENT_HINT_INTERNAL(1, "internal"),
        
        ATTACHMENT_HINT_EXTERNAL(1 << 1, "external"),
        
        ATTACHMENT_HINT_WIRED(1 << 2, "wired"),
        
        ATTACHMENT_HINT_WIRELESS(1 << 3, "wireless"),
        
        ATTACHMENT_HINT_NFC(1 << 4, "NFC"),
        
        ATTACHMENT_HINT_BLUETOOTH(1 << 5, "bluetooth"),
        
        ATTACHMENT_HINT_NETWORK(1 << 6, "network"),
        
        ATTACHMENT_HINT_READY(1 << 7, "ready");
        
        private long hint;
        
        private String name;

        public String getName()
        {
            return name;
        }

        public long getHint()
        {
            return hint;
        }

        private AttachmentHint(long hint, String name)
        {
            this.hint = hint;
            this.name = name;
        }
        
        /**
         * Exact, case-sensitive match on the declared name, so "NFC" succeeds and "nfc" throws.
         */
        public static AttachmentHint forName(String name)
        {
            for (AttachmentHint ah : values())
            {
                if (ah.name.equals(name))
                {
                    return ah;
                }
            }
            throw new IllegalArgumentException("Invalid attachment hint: " + name);
        }
        
        /**
         * Returns all matching hints in declaration order, or null if none; 129 = 1 | 128 gives
         * [ATTACHMENT_HINT_INTERNAL, ATTACHMENT_HINT_READY], and bits above 128 are ignored.
         */
        public static List<AttachmentHint> forValue(long value)
        {
            List<AttachmentHint> ahs = new ArrayList<AttachmentHint>();
            for (AttachmentHint ah : values())
            {
                if ((value & ah.hint) == ah.hint)
                {
                    ahs.add(ah);
                }
            }
            if (ahs.isEmpty())
            {
                return null;
            }
            return ahs;
        }
        
        /**
         * Inverse of forValue for masks using only bits up to 128: computeHint(forValue(129))
         * returns 129; an empty list gives 0 and a null list throws NullPointerException.
         */
        public static long computeHint(List<AttachmentHint> ahs)
        {
            long ret = 0;
            for (AttachmentHint ah : ahs)
            {
                ret = ret | ah.hint;
            }
            return ret;
        }
    }
    
    public static enum AssertionScheme
    {
        UAF_TLV("UAFV1TLV");
        
        private String name;

        private AssertionScheme(String name)
        {
            this.name = name;
        }
        
        public String getName()
        {
            return name;
        }
        
        /**
         * Single scheme: forName("UAFV1TLV") returns UAF_TLV, and any other string, including
         * "UAF_TLV", throws.
         */
        public static AssertionScheme forName(String name)
        {
            for (AssertionScheme as : values())
            {
                if (as.name.equals(name))
                {
                    return as;
                }
            }
            throw new IllegalArgumentException("Invalid assertion scheme: " + name);
        }
    }
    
    /**
     * Its tags equal TAG_ATTESTATION_BASIC_FULL and TAG_ATTESTATION_BASIC_SURROGATE in
     * UAFV1AssertionTag, so a tag read through that enum can be passed to forValue.
     */
    public static enum AttestationType
    {
        ATTESTATION_BASIC_FULL(0x3E07, "full-basic-attestation"), 
        ATTESTATION_BASIC_SURROGATE(0x3E08, "surrogate-basic-attestation");
        
        private String name;
        
        private int tag;
        
        private AttestationType(int tag, String name)
        {
            this.name = name;
            this.tag = tag;
        }
        
        public String getName()
        {
            return name;
        }
        
        public int getTag()
        {
            return tag;
        }
        
        public static AttestationType forName(String name)
        {
            for (AttestationType at : values())
            {
                if (at.name.equals(name))
                {
                    return at;
                }
            }
            throw new IllegalArgumentException("Invalid attestation name: " + name);
        }
        
        /**
         * Throws IllegalArgumentException for any tag other than 0x3E07 or 0x3E08 rather than
         * returning null.
         */
        public static AttestationType forValue(int tag)
        {
            for (AttestationType at : values())
            {
                if (at.tag == tag)
                {
                    return at;
                }
            }
            throw new IllegalArgumentException("Invalid attestation tag: " + tag);
        }
    }
    
    /**
     * Small short tags 1 to 6, distinct from the values in UAFV1AssertionTag; there is no lookup
     * from tag to constant.
     */
    public static enum TLVTag
    {
        TAG_UAFV1_REG_RESPONSE((short) 1),
        
        TAG_UAFV1_SIGN_RESPONSE((short) 2),
        
        TAG_UAFV1_KRD((short) 3),
        
        TAG_UAFV1_SIGNEDDATA((short) 4),
        
        TAG_ATTESTATION_CERT((short) 5),
        
        TAG_SIGNATURE((short) 6);
        
        private short tag;
        
        public short getTag()
        {
            return tag;
        }

        private TLVTag(short tag)
        {
            this.tag = tag;
        }
    }
    
    /**
     * Status ints 0 to 4; the same ints mean different states in AuthenticatorSpecStatus, where 0
     * is REVOKED rather than PENDING, so a stored int must be decoded with the matching enum.
     */
    public static enum AuthenticatorStatus
    {
        /**
         * the authenticator is at the status that is pending use
         */
        PENDING(0),
        
        /**
         * the authenticator is at the status that is active
         */
        ACTIVE(1),
        
        /**
         * the authenticator is at the status that is deleted
         */
        DELETED(2),
        
        /**
         * the authenticator is at the status that is disabled
         */
        DISABLED(3),
        /**
         * the authenticator is at the status that is UVI registered
         */
        UVI_REGISTERED(4);
        
        private int status = -1;
        
        private AuthenticatorStatus(int status)
        {
            this.status = status;
        }
        
        public int getStatus()
        {
            return this.status;
        }
        
        /**
         * Hard-coded switch that must be kept in step with the constructor arguments when a state
         * is added; any int outside 0 to 4 returns null.
         */
        public static AuthenticatorStatus forStatus(int status)
        {
            switch (status)
            {
                case 0:
                    return AuthenticatorStatus.PENDING;
                
                case 1:
                    return AuthenticatorStatus.ACTIVE;
                
                case 2:
                    return AuthenticatorStatus.DELETED;
                
                case 3:
                    return AuthenticatorStatus.DISABLED;
                case 4:
                    return AuthenticatorStatus.UVI_REGISTERED;
                default:
                    return null;
            }
        }
    }
    
    public static enum AuthenticatorSpecStatus
    {
        REVOKED(0), ACTIVE(1), DELETED(2), DISABLED(3);
        
        private int status = -1;
        
        private AuthenticatorSpecStatus(int status)
        {
            this.status = status;
        }
        
        public int getStatus()
        {
            return this.status;
        }
        
        /**
         * Returns null for ints outside 0 to 3; 4, which AuthenticatorStatus maps to
         * UVI_REGISTERED, has no spec status here.
         */
        public static AuthenticatorSpecStatus forStatus(int status)
        {
            switch (status)
            {
                case 0:
                    return AuthenticatorSpecStatus.REVOKED;
                
                case 1:
                    return AuthenticatorSpecStatus.ACTIVE;
                
                case 2:
                    return AuthenticatorSpecStatus.DELETED;
                
                case 3:
                    return AuthenticatorSpecStatus.DISABLED;
                
                default:
                    return null;
            }
        }
    }
    
    public static enum ContentType
    {
        TEXT("text/plain"), PNG("image/png"), JSON("application/json");
        
        private String mimeType;

        private ContentType(String mimeType)
        {
            this.mimeType = mimeType;
        }
        
        public String getMimeType()
        {
            return this.mimeType;
        }
        
        /**
         * Matches the mime type, not the constant name: "image/png" gives PNG, while "PNG" or
         * JSON_CONTENT_TYPE, with its charset suffix, throws IllegalArgumentException.
         */
        public static ContentType forName(String name)
        {
            for (ContentType ct : values())
            {
                if (ct.mimeType.equals(name))
                {
                    return ct;
                }
            }
            throw new IllegalArgumentException("Invalid content type: " + name);
        }
    }
    
    /**
     * Properties numbered 1 to 5, each found by id or by hyphenated name; both lookups throw on a
     * miss.
     */
    public static enum AuthSpec
    {
        ROOT_CERT(1, "root-certificate"), USER_VERIFICATION(2, "user-verification"), PNG_CHARACTERISTICS(3,
                "png-characteristics"), ATTESTATION_TYPE(4, "attestation-type"), PROTOCOL_VERSION(5, "protocol-version");
        
        private int id;

        private String name;

        public int getID()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        private AuthSpec(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public static AuthSpec forName(String name)
        {
            for (AuthSpec as : values())
            {
                if (as.name.equals(name))
                {
                    return as;
                }
            }
            throw new IllegalArgumentException("Invalid authencticator spec property: " + name);
        }

        public static AuthSpec forID(int id)
        {
            for (AuthSpec as : values())
            {
                if (as.id == id)
                {
                    return as;
                }
            }
            throw new IllegalArgumentException("Invalid authencticator spec property ID: " + id);
        }
    }
    
    public static enum Operation
    {
        /**
         * Registration operation.
         */
        REG(1, "Reg"),
        
        /**
         * Authentication operation.
         */
        AUTH(2, "Auth"),
        
        /**
         * Deregistration operation.
         */
        DEL(3, "Dereg"),
        
        /**
         * Update operation.
         */
        UPDATE(4, "Update");
        
        /**
         * Stored as a byte and widened to int by getID; the ids 1 to 4 fit without loss.
         */
        private byte id;
        
        public int getID()
        {
            return id;
        }
        
        private String name;

        public String getName()
        {
            return name;
        }
        
        private Operation(int id, String name)
        {
            this.id = (byte) id;
            this.name = name;
        }
        
        /**
         * Matches the display name, so forName("Dereg") gives DEL while forName("DEL") throws;
         * forID returns null on a miss instead.
         */
        public static Operation forName(String name)
        {
            for (Operation op : values())
            {
                if (op.name.equals(name))
                {
                    return op;
                }
            }
            throw new IllegalArgumentException("Invalid operation: " + name);
        }
        
        /**
         * Compares the byte directly; forID((byte) 2) gives AUTH, and 0 or 5 gives null.
         */
        public static Operation forID(byte id)
        {
            for (Operation op : values())
            {
                if (id == op.id)
                {
                    return op;
                }
            }
            return null;
        }
    }
    
    /**
     * REG_MODE and AUTH_MODE carry the same byte 0x01, so the value alone does not tell them
     * apart; there is no reverse lookup.
     */
    public static enum AuthenticationMode
    {
        REG_MODE((byte) 0x01),
        
        AUTH_MODE((byte) 0x01),
        
        TXN_MODE((byte) 0x02),;
        
        private byte value;
        
        public byte getValue()
        {
            return value;
        }
        
        private AuthenticationMode(byte value)
        {
            this.value = value;
        }
    }
    
    /**
     * Tag values are 16-bit shorts; every value except TAG_UNKNOWN lies between 0 and 0x7FFF, so
     * the short cast keeps it positive and equal to its int literal.
     */
    public static enum UAFV1AssertionTag
    {
        TAG_UAFV1_REG_ASSERTION(0x3E01), 
        TAG_UAFV1_AUTH_ASSERTION(0x3E02), 
        TAG_UAFV1_KRD(0x3E03), 
        TAG_UAFV1_SIGNED_DATA(0x3E04), 
        TAG_ATTESTATION_CERT(0X2E05),
        TAG_SIGNATURE(0X2E06),
        TAG_ATTESTATION_BASIC_FULL(0X3E07),
        TAG_ATTESTATION_BASIC_SURROGATE(0X3E08),
        TAG_KEYID(0X2E09), 
        TAG_FINAL_CHALLENGE(0X2E0A), 
        TAG_AAID(0X2E0B), 
        TAG_PUB_KEY(0X2E0C), 
        TAG_COUNTERS(0X2E0D), 
        TAG_ASSERTION_INFO(0X2E0E),
        TAG_AUTHENTICATOR_NONCE(0X2E0F),
        TAG_TRANSACTION_CONTENT_HASH(0X2E10),
        TAG_VENDOR_SPECIFIC_EXTENSION(0xEFF),
        AFI_RAW_USER_VERIFICATION_INDEX(0x0103),
        AFI_USER_VERIFICATION_INDEX(0x0104),
        AFI_UVS_USER_VERIFICATION_SET(0x0105),        
        TAG_CERT_TRANS_INFO_SIGN(0x5303),
        /**
         * The -1 sentinel is also what getTagForValue returns for unmatched values, so an input of
         * -1 and an unknown input give the same result.
         */
        TAG_UNKNOWN(-1);
        
        private short value;
        
        private UAFV1AssertionTag(int tagValue)
        {
            this.value = (short) tagValue;
        }
        
        public short getTagValue()
        {
            return value;
        }

        /**
         * Widens each stored short to int and compares, so 0x2E0B gives TAG_AAID; no declared tag
         * lies above 0x7FFF, so any larger int falls through to TAG_UNKNOWN.
         */
        public static UAFV1AssertionTag getTagForValue(int value)
        {
            for (UAFV1AssertionTag tag : UAFV1AssertionTag.values())
            {
                if (tag.getTagValue() == value)
                {
                    return tag;
                }
            }
            
            // A miss is logged at debug level and reported as TAG_UNKNOWN, never null, so callers
            // compare with TAG_UNKNOWN to detect it.
            LOG.debug("Unknown value[{}] of UAFV1AssertionTag, no match found", value);
            
            return UAFV1AssertionTag.TAG_UNKNOWN;
        }
    }
    
    /**
     * Numeric codes with no reverse lookup; callers read them through getCode.
     */
    public static enum StatusCode
    {
        OK(1200), BAD_REQ(1400), UNACCEPTABLE_CONTENT(1401), INTERNAL_SERVER_ERROR(1500);
        
        private int code;
        
        private StatusCode(int code)
        {
            this.code = code;
        }
        
        public int getCode()
        {
            return this.code;
        }
    }
    
    public static enum DBMS
    {
        ORACLE("oracle"), POSTGRES("postgres"), MYSQL("mysql"), DB2("db2");
        
        private String dbms;
        
        private DBMS(String dbms)
        {
            this.dbms = dbms;
        }
        
        public String getText()
        {
            return this.dbms;
        }
        
        /**
         * Case-insensitive match, so "MySQL" gives MYSQL; a null or unrecognized name throws
         * UAFRuntimeException instead of returning null.
         */
        public static DBMS from(String name)
        {
            if (name != null)
            {
                for (DBMS d : DBMS.values())
                {
                    if (name.equalsIgnoreCase(d.dbms))
                    {
                        return d;
                    }
                }
            }
            throw new UAFRuntimeException("Invalid Database vendor provided.");
        }
    }

}
