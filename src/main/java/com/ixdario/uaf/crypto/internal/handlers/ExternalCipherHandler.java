/*
 * Encrypts and decrypts server data with GCM parameters. encrypt draws a 12-byte IV from
 * SecureRandom and prepends it; decrypt splits it off again and lets the tag check reject altered
 * input. Both get the key from getKey, which unwraps the configured value through
 * ServerDataKeyParser on first use and caches it for every later call.
 */
package com.ixdario.uaf.crypto.internal.handlers;

import com.ixdario.uaf.crypto.CryptoConfig;
import com.ixdario.uaf.crypto.CryptoConstants;
import com.ixdario.uaf.crypto.CryptoRuntimeException;
import com.ixdario.uaf.crypto.spi.support.DataCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Encrypts server data with the configured transformation (default AES/GCM/NoPadding) under the
 * data key unwrapped from uaf.default.external.encryption.key. Output is IV || ciphertext || tag,
 * with a fresh random IV per call, so any node with the same setting can decrypt it.
 */
public class ExternalCipherHandler implements DataCipher {
	private static final String KEY_SETTING = "uaf.default.external.encryption.key";
	/**
	 * decrypt reads the first 12 bytes as the IV, so both methods must use the same length. A
	 * 20-byte plaintext gives 12 + 20 + 16 (tag) = 48 output bytes.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final CryptoConfig config;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Volatile, so a key cached by one thread is seen by others. After a failed unwrap it stays
	 * null, and the next call tries again.
	 */
	private volatile SecretKeySpec key = null;

	public ExternalCipherHandler(CryptoConfig config) {
		this.config = config;
	}

	@SneakyThrows
	@Override
	public byte[] encrypt(byte[] plainText) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(config.getEncryptionAlgoName());
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		return ArrayUtils.addAll(iv, cipher.doFinal(plainText));
	}

	@Override
	public byte[] decrypt(byte[] cipherText) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(config.getEncryptionAlgoName());
		cipher.init(Cipher.DECRYPT_MODE, getKey(),
				new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(cipherText, 0, IV_LENGTH)));
		// A changed IV, ciphertext or tag fails here with AEADBadTagException, a subclass of
		// BadPaddingException.
		return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
	}

	/**
	 * Unwraps the data key on first use; a blank, malformed or too short setting fails here with
	 * a message naming the setting.
	 */
	private SecretKeySpec getKey() {
		if (key == null) {
			byte[] wrapped = config.getEncryptionKey();
			byte[] dataKey;
			try {
				// A null or empty setting skips parsing and reaches the not-set message below.
				dataKey = (wrapped == null || wrapped.length == 0) ? null : ServerDataKeyParser.parse(wrapped);
			} catch (Exception e) {
				throw new CryptoRuntimeException(KEY_SETTING + " cannot be unwrapped with ServerDataKeyParser.wrapKey"
						+ " (both must come from one AESKeyGenerator run): " + e);
			}
			if (dataKey == null || dataKey.length < CryptoConstants.MINIMUM_EXTERNAL_ENCRYPTION_KEY_LENGTH) {
				throw new CryptoRuntimeException(KEY_SETTING + " is not set or holds a key shorter than "
						+ CryptoConstants.MINIMUM_EXTERNAL_ENCRYPTION_KEY_LENGTH + " bytes; set it to the value AESKeyGenerator prints.");
			}
			key = new SecretKeySpec(dataKey, config.getEncryptionKeyAlgo());
		}
		return key;
	}
}
