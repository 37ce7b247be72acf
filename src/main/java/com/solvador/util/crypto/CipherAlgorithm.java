/*
 * Contract for a symmetric cipher used by FileCrypter: it builds keys randomly or from raw bytes,
 * and encrypts or decrypts whole byte arrays in one call, reporting provider and padding failures
 * through checked exceptions.
 */
package com.solvador.util.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public interface CipherAlgorithm {
	/**
	 * FileCrypter passes 16 and stores the key's encoded bytes in its header, so createKeySpec
	 * must rebuild an equal key from them.
	 */
	public SecretKeySpec generateKey(int keySize);
	public SecretKeySpec createKeySpec(byte[] keyBytes);
	public byte[] encrypt(byte[] plainText, SecretKey key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException;
	public byte[] decrypt(byte[] cipherText, SecretKey key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException;
}
