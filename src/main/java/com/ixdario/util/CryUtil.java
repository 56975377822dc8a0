/*
 * Provides digest, symmetric and RSA public-key helpers: SHA-1 hex and SHA-256 digests, AES
 * encryption and decryption keyed by a string's first 16 characters or by raw key bytes, and a
 * flow for '*'-separated metadata. decryptMetaData RSA-decrypts the first Base64 segment with a
 * public key loaded lazily from the classpath resource public.pem, then uses the recovered text as
 * the 3DES key for the second segment. verifyData checks an MD5withRSA signature in the second
 * segment against the raw bytes of the first. The key text is cached in a static field after its
 * first non-blank load. Most helpers wrap failures in RuntimeException, but decryptMetaData
 * returns null and verifyData returns false.
 */
package com.ixdario.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CryUtil {
    private static final Logger LOGGER = LogManager.getLogger(CryUtil.class);
    /**
     * Holds the public.pem lines joined with no separator; it stays empty until getPublicKey first
     * loads it, and later calls reuse it.
     */
    private static String publicKey = "";

    public static String sha1Hex(String data) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("CryUtil getSHA error", e);
            throw new RuntimeException(e);
        }
        // data.getBytes() uses the platform default charset, so digests of non-ASCII text depend
        // on it; the result is always 40 lowercase hex characters for the 20-byte digest.
        return Hex.encodeHexString(digest.digest(data.getBytes()));
    }

    /**
     * aes128加密
     * @param content
     * @param password
     * @return
     */
    public static byte[] encryptAes128(byte[] content, String password) {
        // The key is the first 16 characters in the default charset, so 16 ASCII characters give a
        // 16-byte AES-128 key; a shorter password makes substring throw here, outside the try, so
        // the exception reaches the caller unwrapped.
        byte[] password16 = password.substring(0, 16).getBytes();
        try {
            SecretKeySpec key = new SecretKeySpec(password16, "AES");
            // With PKCS5 padding in ECB mode the output is rounded up to the next 16-byte block,
            // so 20 input bytes give 32, and 16 give 32 as well.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(content);
        } catch (Exception e) {
            LOGGER.error("CryUtil encryptAES128 error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密
     * @param content
     * @param password
     * @return
     */
    public static byte[] decryptAes128(byte[] content, String password) {
        try {
            // Derives the key exactly as encryptAes128 does, so the same password reverses it;
            // here a short password is caught and rethrown as RuntimeException.
            byte[] password16 = password.substring(0, 16).getBytes();
            SecretKeySpec key = new SecretKeySpec(password16, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(content);
        } catch (Exception e) {
            LOGGER.error("CryUtil decryptAES128 error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密元数据：以*分隔，第一段用公钥解密得到3DES密钥，再用该密钥解密第二段
     * @param metaData
     * @return
     */
    public static String decryptMetaData(String metaData) {
        try {
            String alipay_public_key = getPublicKey();// 获取公钥
            // Splits on a literal '*'; input without one makes the index 1 access throw, which the
            // catch turns into a null result.
            String[] metaData_arr = metaData.split("\\*");
            String realMetaData = metaData_arr[0];// 公钥加密的3DES密钥
            String sign = metaData_arr[1];// 3DES加密的数据
            // The first segment is Base64-decoded and RSA-decrypted with the public key; the
            // plaintext bytes, read in the default charset, become the 3DES key text.
            byte[] Rsadecrypt = CryUtil.decryptByPublicKey(Base64Utils.decodeToBytes(realMetaData), alipay_public_key);
            String metaData_decrypted = new String(Rsadecrypt);// 要转成string类型
            return decrypt3DES(sign, metaData_decrypted);
        } catch (Exception e) {
            LOGGER.error("CryUtil decryptMetaData error", e);
            // Any failure, including an empty key when public.pem could not be read, returns null,
            // so callers must check for it.
            return null;
        }
    }

    /**
     * 验签，使用公钥验签
     * @param metaData
     * @return
     */
    public static boolean verifyData(String metaData) {
        try {
            String alipay_public_key = getPublicKey();// 获取公钥
            String[] metaData_arr = metaData.split("\\*");
            // The signed data is the first segment's own bytes, not a decoded form, while the
            // second segment is passed on as a Base64 signature.
            byte[] data = metaData_arr[0].getBytes();// 原始数据
            String sign = metaData_arr[1];
            return CryUtil.verifySignature(data, alipay_public_key, sign);
        } catch (Exception e) {
            LOGGER.error("CryUtil verifyData error", e);
            // A thrown error and a signature that fails to verify both yield false, so the caller
            // cannot tell them apart.
            return false;
        }
    }

    /**
     * 验签具体方法
     * @param data
     * @param publicKey
     * @param sign
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     * @throws InvalidKeySpecException
     */
    public static boolean verifySignature(byte[] data, String publicKey, String sign) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // The key string must be Base64 of a DER X.509 SubjectPublicKeyInfo, which
        // X509EncodedKeySpec parses.
        byte[] keyBytes = Base64Utils.decodeToBytes(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicK = keyFactory.generatePublic(keySpec);// 生成公钥
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicK);
        signature.update(data);
        return signature.verify(Base64Utils.decodeToBytes(sign));
    }

    /**
     * 使用公钥解密
     * @param data
     * @param key
     * @return
     */
    public static byte[] decryptByPublicKey(byte[] data, String key) {
        try {
            byte[] keyBytes = Base64Utils.decodeToBytes(key);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            // 对数据解密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            // Decrypts in 128-byte blocks, one doFinal per block, appending each plaintext; 256
            // bytes of input give two full blocks at offsets 0 and 128.
            int len = data.length;
            int maxLen = 128;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] data_temp;
            int i = 0;
            while (len - offSet > 0) {
                if (len - offSet > maxLen) {
                    data_temp = cipher.doFinal(data, offSet, maxLen);
                } else {
                    data_temp = cipher.doFinal(data, offSet, len - offSet);
                }
                bos.write(data_temp, 0, data_temp.length);
                i++;
                // The offset is recomputed from the block count, so after block i it is i * 128.
                offSet = i * maxLen;
            }
            data = bos.toByteArray();
            bos.close();
            return data;
        } catch (Exception e) {
            LOGGER.error("CryUtil decryptByPublicKey error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密
     * @param src
     * @param keyStr
     * @return
     */
    public static String decrypt3DES(String src, String keyStr) {
        try {
            String Algorithm = "desede";// 定义 加密算法,可用DES,DESede,Blowfish
            // 解密密钥
            byte[] key = keyStr.getBytes();
            // Fits the key text to the 24 bytes DESede needs: a 16-byte key fills bytes 0 to 15
            // and the rest stay 0, and a key longer than 24 bytes is cut to its first 24.
            byte[] key2 = new byte[24]; // 如果密钥不足24,在后面补0
            int i = 0;
            int j = 0;
            for (i = 0; i < 24; i++) {
                if (j >= key.length) {
                    key2[i] = 0;// 补0
                } else {
                    key2[i] = key[j];
                }
                j++;
            }
            SecretKeySpec deskey = new SecretKeySpec(key2, Algorithm);
            Cipher cipher = Cipher.getInstance("desede" + "/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, deskey);
            Base64 base = new Base64();
            // The source is Base64-decoded by commons-codec before decryption, and the plaintext
            // is turned into a String with the default charset.
            return new String(cipher.doFinal(base.decode(src)));
        } catch (Throwable e) {
            LOGGER.error("CryUtil decrypt3DES error", e);
            // Every Throwable is rethrown as IllegalArgumentException; decryptMetaData catches it
            // and returns null.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 获取公钥
     * @return
     */
    private static String getPublicKey() {
        // isBlank treats null and whitespace-only text as unloaded, so reading is retried on each
        // call until some key text has been stored.
        if (TextUtil.isBlank(publicKey)) {
            BufferedReader bufferedReader = null;
            try {
                // If the resource is absent the stream is null and the InputStreamReader
                // constructor throws; that is only logged, so the key stays empty and key parsing
                // fails later.
                InputStream inputStream = CryUtil.class.getClassLoader().getResourceAsStream("public.pem");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with no newline, giving one continuous string for the
                    // Base64 decoder.
                    publicKey = publicKey + line;
                }
            } catch (Exception e) {
                LOGGER.error("CryUtil getPublic_key error", e);
            } finally {
                if (null != bufferedReader) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        LOGGER.error("CryUtil getPublic_key bufferedReader close error", e);
                    }
                }
            }
        }

        return publicKey;
    }

    /**
     * 获取sha256摘要
     * @param data
     * @return
     */
    public static byte[] getSha256(byte[] data) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            // Returns the 32-byte SHA-256 digest of the whole array.
            return digest.digest();
        } catch (Exception e) {
            LOGGER.error("CryUtil getSHA256 error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * AES256加密
     * @param data
     * @param key
     * @return
     */
    public static byte[] encryptAes256(byte[] data, byte[] key) {
        try {
            LOGGER.debug("data:" + Convert.toBase64(data));
            // The AES variant follows the key length, so a 32-byte key gives AES-256 and a 16-byte
            // key AES-128.
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return aesCipher.doFinal(data);
        } catch (Exception e) {
            LOGGER.error("CryUtil Aes256Encode error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * AES256解密
     * @param encrypted
     * @param key
     * @return
     */
    public static byte[] decryptAes256(byte[] encrypted, byte[] key) {
        try {
            LOGGER.debug("data:" + Convert.toBase64(encrypted));
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // Reverses encryptAes256 and must be given the same key bytes.
            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return aesCipher.doFinal(encrypted);
        } catch (Exception e) {
            LOGGER.error("CryUtil Aes256Decode error", e);
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        String str = "JhtLQid0HBbc17X_haaxLxbkXfVlTFOjfvu2s77jmTE";
    }
}
