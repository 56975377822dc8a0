package com.ixdario.uaf.crypto.internal.handlers;

import com.ixdario.util.Convert;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Unwraps the server data key. The setting uaf.default.external.encryption.key holds
 * IV(16) || AES/GCM(data key) || tag(16) as printed by AESKeyGenerator, and wrapKey holds the hex
 * wrap key printed by the same AESKeyGenerator run. Replace both with the values of your own run.
 */
public class ServerDataKeyParser {
	private static final String wrapKey = "7E29F6D3A2FDB8D89769172F620F610A";

	private static final int IV_LENGTH = 16;
	private static final int TAG_BITS = 128;

	/**
	 * Returns the data key held in the wrapped value; a value not made with wrapKey fails the GCM
	 * tag check (AEADBadTagException).
	 */
	@SneakyThrows
	public static byte[] parse(byte[] wrappedKey) {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Convert.fromHex(wrapKey), "AES"),
				new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(wrappedKey, 0, IV_LENGTH)));
		return cipher.doFinal(wrappedKey, IV_LENGTH, wrappedKey.length - IV_LENGTH);
	}
}
