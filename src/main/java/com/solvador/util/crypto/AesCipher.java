/*
 * Implements CipherAlgorithm with AES in CBC mode and PKCS5 padding. Keys come either from given
 * bytes or from SecureRandom, and each encrypt or decrypt call builds a fresh Cipher initialised
 * with the same fixed IV, so decrypt reverses encrypt given the same key.
 */
package com.solvador.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher implements CipherAlgorithm {
	private static final String transformation = "AES/CBC/PKCS5Padding";

	/**
	 * Shared by encrypt and decrypt; both must use the same IV for a round trip to succeed.
	 */
	private static byte[] iv = {
			(byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0, (byte)0
	};
	
	@Override
	public final SecretKeySpec createKeySpec(byte[] bytes) {
		
		return new SecretKeySpec(bytes, "AES");
	}

	@Override
	public final SecretKeySpec generateKey(int length) {
		
		SecureRandom aRandom = new SecureRandom();
		byte[] pRandomBytes = new byte[16];
		
		aRandom.nextBytes(pRandomBytes);
		
		return new SecretKeySpec(pRandomBytes, "AES");
	}

	@Override
	public final byte[] encrypt(byte[] data, SecretKey key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		
		IvParameterSpec aIvSpec = new IvParameterSpec(iv);
		Cipher aCipher = Cipher.getInstance(transformation);
		
		aCipher.init(Cipher.ENCRYPT_MODE, key, aIvSpec);
		
		// PKCS5 padding always adds 1 to 16 bytes up to the next 16-byte block, so 5 input bytes
		// give 16 out and exactly 16 give 32.
		return aCipher.doFinal(data);
	}

	@Override
	public final byte[] decrypt(byte[] data, SecretKey key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

		IvParameterSpec aIvSpec = new IvParameterSpec(iv);
		Cipher aCipher = Cipher.getInstance(transformation);
		
		aCipher.init(Cipher.DECRYPT_MODE, key, aIvSpec);
		
		// Input whose length is not a multiple of 16 throws IllegalBlockSizeException; padding
		// that does not check out after decryption throws BadPaddingException.
		return aCipher.doFinal(data);
	}
}
