/*
 * Encrypts and decrypts files or streams in 1 MiB chunks through a CipherAlgorithm. encryptStream
 * generates one random key per stream, writes it between filler bytes as a header, then writes
 * each chunk's ciphertext prefixed by its length. decryptStream reads that header back, rebuilds
 * the key and decrypts record by record, so both sides must use the same CipherAlgorithm. The file
 * wrappers open the streams, report any failure, rethrow it wrapped and close both streams.
 */
package com.solvador.util.crypto;

import com.solvador.exception.MXPCreCommonException;
import com.solvador.report.MXPReportHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class FileCrypter {	
	/**
	 * Must equal the length of the key generateKey returns, since decryptStream reads exactly this
	 * many bytes back as the key.
	 */
	private static final int keySize = 16;
	/**
	 * Plaintext is encrypted in pieces of at most 1,048,576 bytes, each becoming its own
	 * ciphertext record.
	 */
	private static final int bufferSize = 1024 * 1024;

	private CipherAlgorithm cipher;
	
	public FileCrypter(CipherAlgorithm cipher){
		this.cipher = cipher;
	}

	public final void encryptFile(File pSrcFile, File pDestFile)
			throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		
		FileInputStream aFileInput = null;
		FileOutputStream aFileOutput = null;		
		
		try {
			aFileInput = new FileInputStream(pSrcFile);
			aFileOutput = new FileOutputStream(pDestFile);
			encryptStream(aFileInput, aFileOutput);
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			// Every Exception, including those from encryptStream, is reported and rethrown as
			// IOException, so the other declared exceptions never leave this method.
			throw new IOException(e);
		} finally {
			if (aFileInput != null)
				try { aFileInput.close(); } catch (IOException e1) { }
			if (aFileOutput != null)
				try { aFileOutput.close(); } catch (IOException e1) { }
		}
	}
	
	public final void encryptStream(InputStream pInputStream, OutputStream pOutputStream)
			throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		
		DataOutputStream aDataOutput = new DataOutputStream(pOutputStream);		
		// A fresh key for each call; it is written into the header so decryptStream can recover
		// it.
		SecretKeySpec aKeySpec = cipher.generateKey(keySize);
		
		Date pTiming = new Date();
		// Seeded with the current time; only the four header filler bytes come from it.
		Random pRandom = new Random(pTiming.getTime());
		byte[] pLengths = new byte[4];
		pRandom.nextBytes(pLengths);
		
		// Header: 3 filler bytes, the raw key, 1 filler byte; then length-prefixed encrypted chunks
		aDataOutput.write(pLengths, 0, 3);
		aDataOutput.write(aKeySpec.getEncoded());
		aDataOutput.write(pLengths, 3, 1);
		
		byte[] aBytes = new byte[bufferSize];
				
		while (true) {
			int aLength = pInputStream.read(aBytes);
			
			if (aLength == -1) break;
			
			byte[] aCurByte = null;
			
			// A full buffer is encrypted as is; a short read is copied into an exact-size array so
			// stale bytes from the previous read are not encrypted. If reads return 1,048,576,
			// 1,048,576 and 402,848 bytes, only the last is copied.
			if (bufferSize != aLength) {
				aCurByte = new byte[aLength];
				System.arraycopy(aBytes, 0, aCurByte, 0, aLength);
			}else{
				
				aCurByte = aBytes;
			}
			
			byte[] aEncBytes = cipher.encrypt(aCurByte, aKeySpec);
			// A 4-byte big-endian length precedes each record; with AesCipher a full
			// 1,048,576-byte chunk becomes 1,048,592 bytes.
			aDataOutput.writeInt(aEncBytes.length);
			aDataOutput.write(aEncBytes);
		}
		
		aDataOutput.flush();
	}
	
	public final void decryptFile(File pSrcFile, File pDestFile)
			throws NullPointerException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, MXPCreCommonException {
		
		FileInputStream aFileInput = null;
		FileOutputStream aFileOutput = null;
		
		try {
			aFileInput = new FileInputStream(pSrcFile);			
			
			if(!pDestFile.exists()){
				// Creates missing parent directories first; an existing destination is truncated
				// by the FileOutputStream below.
				pDestFile.getParentFile().mkdirs();
				pDestFile.createNewFile();
			}
			
			aFileOutput = new FileOutputStream(pDestFile);
			decryptStream(aFileInput, aFileOutput);			
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			// Unlike encryptFile, failures here are rethrown as MXPCreCommonException.
			throw new MXPCreCommonException(e);
		} finally {
			if (aFileInput != null)
				try { aFileInput.close(); } catch (IOException e1) { }
			if (aFileOutput != null)
				try { aFileOutput.close(); } catch (IOException e1) { }
		}
	}
		
	public final void decryptStream(InputStream pInputStream, OutputStream pOutputStream)
			throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		
		DataInputStream aDataInput = new DataInputStream(pInputStream);
		SecretKeySpec aKeySpec = null;
		
		// Skips the three leading filler bytes, then reads the 16 key bytes and skips the one
		// trailing filler byte, mirroring the header encryptStream writes.
		aDataInput.skip(3);
		
		byte[] pKeyBytes = new byte[keySize];
				
		aDataInput.readFully(pKeyBytes);
		aKeySpec = cipher.createKeySpec(pKeyBytes);

		aDataInput.skip(1);
			
		// The loop stops when the stream reports no bytes available rather than at a read of -1;
		// each pass consumes one length-prefixed record.
		while (pInputStream.available() != 0) {
			int aLength = aDataInput.readInt();
			
			// A truncated record makes readFully throw EOFException.
			byte[] pEncBytes = new byte[aLength];
			aDataInput.readFully(pEncBytes);
			
			byte[] aDecBytes = cipher.decrypt(pEncBytes, aKeySpec);
			pOutputStream.write(aDecBytes);
		}
		
		pOutputStream.flush();
	}
}
