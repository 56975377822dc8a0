/*
 * Holds provider and algorithm names, key and signature sizes, and two enums that map numeric UAF
 * algorithm codes to names and to JCA algorithm strings. Each enum's from method scans values() in
 * declaration order and returns null for an unknown code, so callers must check for null.
 */
package com.ixdario.uaf.crypto;

/**
 * Constants container for Crypto module
 */
public class CryptoConstants {
	
	public static final String BOUNCY_CASTLE_PROVIDER_NAME = "BC";	
		
	public static final String SIGNATURE_SERVICE_NAME = "Signature";
			
	/** Default algorithm for the external encryption key */
	public static final String DEFAULT_EXTERNAL_ENCRYPTION_KEY_ALGO = "AES";

	public static final String DEFAULT_EXTERNAL_HMAC_KEY_ALGO = "HmacSHA256";
	/** Minimum length of the key for Encryption algorithm */
	public static final int MINIMUM_EXTERNAL_ENCRYPTION_KEY_LENGTH = 16; // in bytes;

	/**
	 * 32 bytes is 256 bits, twice the AES minimum above and equal to the SHA-256 output size
	 * behind HmacSHA256.
	 */
	public static final int MINIMUM_EXTERNAL_HMAC_KEY_LENGTH = 32; // in bytes;
	/**
	 * Default transformation for the external encryption key
	 */
	public static final String DEFAULT_EXTERNAL_ENCRYPTION_KEY_TRANSFORMATION = "AES/GCM/NoPadding";

    public static final String EC_CURVE_SECP256R1 = "secp256r1";
    
    public static final String EC_CURVE_SECP256K1 = "secp256k1";
    
    /**
     * 2048 bits / 8 = 256 bytes; a raw RSA-2048 signature is the same size as the modulus, hence
     * the equal value below.
     */
    public static final int RSA_2048_MODULUS_LENGTH = 256;

    public static final int RSA_2048_RAW_SIGNATURE_LENGTH = 256;
    
    /**
     * This is the size of each of r and s for a 256-bit curve, so a raw ECDSA signature is 2 × 32
     * = 64 bytes, the layout verifySignatureByCert splits.
     */
    public static final int ECDSA_SIGNATURE_FIELD_SIZE = 32;    
        
    public static enum UAFAlgSign {
    	/**
    	 * Arguments are code, UAF name, signature algorithm, then hash algorithm; the constructor
    	 * takes signature before hash even though the fields are declared the other way round.
    	 */
    	UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW(0x0001, "ecdsa-secp256r1-sha256-raw", "SHA256WITHECDSA", "SHA-256"),
        UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER(0x0002, "ecdsa-secp256r1-sha256-der", "SHA256WITHECDSA", "SHA-256"),
        UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW(0x0003, "rsassa-pss-sha256-raw", "SHA256WITHRSA/PSS", "SHA-256"),
        UAF_ALG_SIGN_RSASSA_PSS_SHA256_DER(0x0004, "rsassa-pss-sha256-der", "SHA256WITHRSA/PSS", "SHA-256"),
        UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_RAW(0x0005, "ecdsa-secp256k1-sha256-raw", "SHA256WITHECDSA", "SHA-256"),
        UAF_ALG_SIGN_SECP256K1_ECDSA_SHA256_DER(0x0006, "ecdsa-secp256k1-sha256-der", "SHA256WITHECDSA", "SHA-256"),
        /**
         * This is the only entry that uses SM2 and SM3 instead of a SHA-256-based pairing;
         * from(0x0007) returns it.
         */
        UAF_ALG_SIGN_SM2(0x0007, "sm2-sm3", "SM2", "SM3"),
        UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_RAW(0x0008, "rsassa-pkcs1-sha256-raw", "SHA256WITHRSA", "SHA-256"),
        UAF_ALG_SIGN_RSASSA_PKCS1_SHA256_DER(0x0009, "rsassa-pkcs1-sha256-der", "SHA256WITHRSA", "SHA-256");

        private int suite;
        private String name;
        private String hashingAlgo;
        private String signatureAlgo;

        public int getSuite() {
            return suite;
        }

        public String getName() {
            return name;
        }

        public String getHashingAlgo() {
            return hashingAlgo;
        }
        
        public String getSignatureAlgo() {
            return signatureAlgo;
        }

        private UAFAlgSign(int suite, String name, String signatureAlgo, String hashingAlgo) {
            this.suite = suite;
            this.name = name;
            this.signatureAlgo = signatureAlgo;
            this.hashingAlgo = hashingAlgo;
        }
        
        /**
         * Scans the nine constants in order; for example, from(0x0003) returns
         * UAF_ALG_SIGN_RSASSA_PSS_SHA256_RAW, while from(0x0010) returns null.
         */
        public static UAFAlgSign from(int suite){
        	for (UAFAlgSign sign : values()){
        		if (sign.suite == suite){
        			return sign;
        		}
        	}
        	return null;        	
        } 
    }
    
    public static enum UAFAlgkey {
        /**
         * Format codes start at 0x0100, so they never overlap the signature suite codes 0x0001 to
         * 0x0009; keyAlgo is either EC or RSA.
         */
        UAF_ALG_KEY_ECC_X962_RAW(0x0100, "ecc-x962-raw", "EC"),
        UAF_ALG_KEY_ECC_X962_DER(0x0101, "ecc-x962-der", "EC"),
        UAF_ALG_KEY_RSA_2048_PSS_RAW(0x0102, "rsa-2048-pss-raw", "RSA"),
       	UAF_ALG_KEY_RSA_2048_PSS_DER(0x0103, "rsa-2048-pss-der", "RSA");

        private int format;
        private String name;
        private String keyAlgo;

        public int getFormat() {
            return format;
        }

        public String getName() {
            return name;
        }

        public String getKeyAlgo() {
            return keyAlgo;
        }

        private UAFAlgkey(int format, String name, String keyAlgo) {
            this.format = format;
            this.name = name;
            this.keyAlgo = keyAlgo;
        }
        
        /**
         * Works the same way as UAFAlgSign.from; for example, from(0x0101) gives
         * UAF_ALG_KEY_ECC_X962_DER, and any code outside 0x0100 to 0x0103 gives null.
         */
        public static UAFAlgkey from(int format){
        	for (UAFAlgkey algkey : values()){
        		if (algkey.format == format){
        			return algkey;
        		}
        	}
        	return null;
        }
    }
}
