/*
 * Encrypts and decrypts byte arrays. decrypt declares the JCA checked exceptions, so a wrong key
 * or bad padding reaches the caller, while encrypt declares none.
 */
package com.ixdario.uaf.crypto.spi.support;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface DataCipher {
	byte[] encrypt(byte[] plainText);
	
	byte[] decrypt(byte[] cipherText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
