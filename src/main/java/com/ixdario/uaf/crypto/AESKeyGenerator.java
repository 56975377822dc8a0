/*
 * Generates a fresh 128-bit AES key and encrypts it with AES/GCM from the Bouncy Castle provider,
 * under a second 128-bit AES key that is also newly generated. main prints the encrypted result as
 * URL-safe Base64, and generateWrapKey prints the wrapping key as hex during the same call. The
 * two printed values therefore come from one run and only work together; running again gives a
 * new, unrelated pair. The printed messages name the database config entry and the
 * ServerDataKeyParser parameter that each value is meant to fill.
 */
package com.ixdario.uaf.crypto;

import com.ixdario.util.Convert;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AESKeyGenerator {

    public static void main(String[] args){
        try{
            //将返回值填入数据库t_uas_config表中的config_ename中uaf.default.external.encryption.key字段对应的config_value中
            System.out.println("将此值填入数据库t_uas_config表中的config_ename中uaf.default.external.encryption.key字段对应的config_value中：" +
                    Base64.encodeBase64URLSafeString(encrypt(generateKeyBytes())));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public static byte[] encrypt(byte[] plaintext) {
        // Registering the provider here lets the "BC" lookup below succeed; addProvider leaves the
        // provider list unchanged when one with that name is already installed, so repeated calls
        // add nothing.
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = null;
        byte[] iv = null;
        byte[] encryptedKey = null;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
            // getBlockSize is 16 for AES, so the IV is 16 random bytes.
            iv = randomBytes(cipher.getBlockSize());
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, generateWrapKey(), ivSpec);
            encryptedKey = cipher.doFinal(plaintext);
            // The output is the IV followed by the ciphertext, with doFinal appending the GCM tag;
            // for a 16-byte key and the default 128-bit tag that is 16 + 16 + 16 = 48 bytes.
            return ArrayUtils.addAll(iv,encryptedKey);
            
        }catch(Throwable e) {
            // Any failure, checked or unchecked, leaves as the original throwable rather than a
            // wrapper.
            throw sneakyThrow(e);
        }
    }
    
    /**
     * Generate random bytes using SecureRandom
     * 
     * @param length
     *            - number of bytes to generate
     * @return byte array with random bytes in it
     */
    public static byte[] randomBytes(int length) {
        byte[] randomBytes = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);
        return randomBytes;
    }

    public static byte[] generateKeyBytes() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator;
        
        keyGenerator = KeyGenerator.getInstance("AES");
        // 128 bits gives a 16-byte encoded key, which equals
        // MINIMUM_EXTERNAL_ENCRYPTION_KEY_LENGTH.
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }
    
    public static SecretKey generateWrapKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator;
        byte[] key = null;
        
        keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        key = keyGenerator.generateKey().getEncoded();
        // The wrapping key is reported only on stdout and returned as a SecretKeySpec; nothing in
        // this class keeps it after the call.
        System.out.println("将此值填入com.ixdario.uaf.crypto.internal.handlers包下ServerDataKeyParser类中的wrapKey参数：" + Convert.toHex(key));
        
        return new SecretKeySpec(key, "AES");
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
