/*
 * Derives device-bound keys and encrypts or decrypts strings, string arrays and files through a
 * native crypto binding. It also sends HTTP GET requests whose outcome goes back to a Cordova
 * CallbackContext. The constructor runs in a fixed order: it loads the native libraries, copies
 * the library's asset files, reads the handle size, and hashes the device identity into
 * generatedKey. It then decrypts any stored local key into localKey. Each native operation follows
 * one pattern: allocate a handle of pointerLen bytes, call cryptoInitialize with algorithm IDs,
 * optionally call cryptoKeySet, run the operation, then call cryptoFinalize; a nonzero return at a
 * step is logged and usually yields null. The localResult and arrayResult objects are reused
 * across calls, so a returned MCryptoData is overwritten by the next call.
 */
package com.wellevel.mxp.module.security;

import android.content.Context;

import com.wellevel.mxp.module.bytes.ByteCodec;
import com.wellevel.mxp.module.comm.http.MHttpCallback;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;
import com.solvador.util.PrefManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wellevel.crypto.MobileCryptoMJNI;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ByteCodec and converts between native byte buffers and strings through ByteCodec.toHex
 * and ByteCodec.hexToBytes, the form in which keys and ciphertexts are passed in, stored and
 * returned.
 */
public class MSecurity extends ByteCodec {
    /** 로그를 위한 TAG */
    private static final String TAG = "MSecurity";

	private static final String ABI_ARMEABI = "armeabi";
	private static final String ABI_ARMEABI_V7A = "armeabi-v7a";
	private static final String ABI_X86 = "x86";
	private static final String ABI_MIPS = "mips";
	private static final String ABI_ARM64_V8A = "arm64-v8a";
	private static final String ABI_X86_64 = "x86_64";
	private static final String ABI_MIPS64 = "mips64";

	/**
	 * Number of random bytes generateRandom requests before converting them with toHex.
	 */
	private static final int RANDOM_LEN  = 20;
	
	/**
	 * Digest buffer sizes for the two hash IDs getHashId can return: 20 bytes for the
	 * "HASH_ID_SHA1" ID (291) and 32 bytes for the "HASH_ID_SHA256" ID (292).
	 */
	private static final int SHA1_LEN = 20;
	private static final int SHA256_LEN = 32;

	/**
	 * Key derived from the device identity in the constructor. It encrypts localKey before storage
	 * and is the key for encrypt and decrypt. It is null when the hash ID is unsupported or a
	 * native step fails.
	 */
	private String generatedKey;
	/**
	 * Key for the local-data, array and file methods. It is filled by loadDeviceKey from
	 * preferences or by initLocalObject, and stays null until one of them succeeds.
	 */
	private String localKey = null;
	String defaultKey = null;

	/**
	 * Size of every native handle buffer, read from getCPUFamily in the constructor. Because it is
	 * static, all instances share the value set by the most recent constructor, and it is zero
	 * before any constructor has run.
	 */
	private static int pointerLen;

	/**
	 * Fixed output size for encryptKey; its result is always this many bytes before toHex.
	 */
	private static final int ENCRYPT_BUFFER_LEN = 128;
	private static final String initErrorPrefix = "CRYPTO_Initialize Error encrytByPublicKey: ";
	private static final String keySetErrorPrefix = "CRYPTO_KeySet Error encrytByPublicKey: ";
	private MobileCryptoMJNI cryptoLib = null;
	/**
	 * Shared result holders returned by the single-value and array methods. Each call writes
	 * fields in place, and any field a call does not set keeps its value from an earlier call.
	 */
	private MCryptoData localResult = null;
	private MCryptoData arrayResult = null;
	/**
	 * One manager serves fetchPublicKey, requestAsync and requestAsyncToUrl; each of them sets the
	 * method, headers and URL on it before requesting.
	 */
	MHttpManager httpManager = null;
	/**
	 * Algorithm names after the constructor's defaults are applied. The get*Id methods map them to
	 * numeric native IDs and return 0 for any name they don't list.
	 */
	private String cipherId = null;
	private String modeId = null;
	private String hashId = null;
	private String rngId = null;
	private String asymId = null;
	private String url = null;
	private String keyUrl = null;
	/**
	 * Kept as text and parsed with Integer.parseInt by encryptFile, decryptFile and getKeySize, so
	 * non-numeric text throws NumberFormatException there. It sets the block length in bytes for
	 * the file methods.
	 */
	private String keySizeText = null;
	private Context context;
	private PrefManager prefManager = null;

	/**
	 * 생성자
	 */
    public MSecurity(Context context, String cipherId, String modeId,
    		String hashId, String rngId, String asymId, String keySize,
    		String url, String keyUrl) {
    	// context
    	this.context = context;
    	// cipherId
    	if(cipherId == null || "".equals(cipherId))  {
    		// Each null or empty setting falls back to a default name. A non-empty but unlisted
    		// name is kept as given and later maps to ID 0, not to the default.
    		cipherId = "CIPHER_ID_ARIA";
    	}

    	if(asymId == null || "".equals(asymId))  {
    		asymId = "ASYM_ID_RSAES_OAEP";
    	}

    	if(keySize == null || "".equals(keySize))  {
    		// This default of "1024" becomes the file methods' block length, e.g. 1024-byte reads
    		// in encryptFile.
    		keySize = "1024";
    	}
    	
    	// modeId
    	if(modeId == null || "".equals(modeId))  {
    		modeId = "MODE_ID_ECB";
    	}
    	// hashId
    	if(hashId == null || "".equals(hashId))  {
    		hashId = "HASH_ID_SHA1";
    	}
    	// rngId
    	if(rngId == null || "".equals(rngId))  {
    		rngId = "RNG_ID";
    	}
    	// values
    	this.cipherId = cipherId;
    	this.asymId = asymId;
    	this.keySizeText = keySize;
    	this.modeId= modeId;
    	this.hashId = hashId;
    	this.rngId = rngId;
    	this.url = url;
    	this.keyUrl = keyUrl;

    	// These objects must exist before native setup: initCryptoLibrary calls cryptoLib, and the
    	// constructor keeps using prefManager afterwards.
    	this.cryptoLib = new MobileCryptoMJNI();
		this.localResult = new MCryptoData();
    	this.arrayResult = new MCryptoData();
    	this.httpManager = new MHttpManager();
    	this.prefManager = PrefManager.getInstance(context);

		// The libraries must be loaded before any cryptoLib call. initCryptoLibrary registers the
		// copied files before getCPUFamily is read and before any handle array is allocated.
		MSecurity.loadNativeLibraries();
		this.initCryptoLibrary();
		// pointerLen must be set before the handle arrays below are created, since it fixes their
		// length.
		MSecurity.pointerLen = this.cryptoLib.getCPUFamily();
		LogUtil.log(TAG, "MSecurity() : POINTER_LEN=" + MSecurity.pointerLen);

		// The device identity is the MAC address with ':' and '-' removed, e.g.
		// "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". When the address is null or ends up empty,
		// the device ID is used instead; generateDeviceKey repeats this logic.
		String deviceId = "";
		if( DeviceUtil.getMacAddress(context) != null) {
			deviceId =  DeviceUtil.getMacAddress(context).replaceAll(":", "").replaceAll("-", "");
		}
		if(deviceId == null || "".equals(deviceId))  {
            deviceId = DeviceUtil.getDeviceId(context);
        }

		String key = null;
		byte[] keyBuf = null;
		byte[] handle = new byte[MSecurity.pointerLen];
		byte[] plain = deviceId.getBytes();

		// keyBuf is sized by the configured hash ID. Any other ID leaves keyBuf null, so no
		// hashing happens and key stays null.
		switch (this.getHashId()) {

		case 291: // SHA1
			keyBuf = new byte[SHA1_LEN];
			break;
		case 292: // SHA256
			keyBuf = new byte[SHA256_LEN];
			break;
		default:
	    	break;
	    }

		// an unsupported hash id leaves the key null
		if (keyBuf != null) {
			int initRet = this.cryptoLib.cryptoInitialize(handle, 291, 291);

			if( initRet != 0) {
				LogUtil.log(TAG, "CRYPTO_InitializeHash Error : " + initRet);

			} else {

				// cryptoHash receives the hash ID directly rather than the handle; the handle is
				// only initialised before it and finalised after it.
				int hashRet = this.cryptoLib.cryptoHash(this.getHashId(),plain, keyBuf);
				if(hashRet != 0) {
					LogUtil.log(TAG, "CRYPTO_Hash Error : " + hashRet);
				} else {
					// A finalize failure is only logged, and the digest is still used as the key.
					int finalRet = this.cryptoLib.cryptoFinalize(handle);
					if(finalRet != 0) {
						LogUtil.log(TAG, "CRYPTO_Finalize Hash Error : " + finalRet);
					}
					// The raw digest bytes become a String in the platform default charset, and
					// that String is the seed for generateKey rather than a hex form.
					key = new String(keyBuf);
				}
			}
		}
		// generateKey returns null for a null seed, so any failure above leaves generatedKey null.
		this.generatedKey = this.generateKey(key);

    	// 1. Load LOCAL (encrypted localkey)
    	this.loadDeviceKey();
	}

	private static void logInfo(String msg) {
		LogUtil.log(TAG, msg);
	}
	private static void logError(Exception e) {
		LogUtil.log(TAG, e);
	}

	/**
	 * Restores localKey from the deviceKey preference by decrypting it with generatedKey, so it
	 * must run after generatedKey is set. A missing entry leaves localKey null, and a failed
	 * decryption also yields null through decryptWithKey.
	 */
	private void loadDeviceKey() {
		String encrypted = null;
		String key = PrefManager.SecurityKey.deviceKey.toString();
		String encryptedKey =this.prefManager.getString2(key);

		if (encryptedKey == null) {
			this.localKey = null;
		} else {
			encrypted = this.decryptWithKey(encryptedKey, this.generatedKey);
			this.localKey = encrypted;
		}
	}

	/**
	 * Recomputes generatedKey from the device identity through hashString and generateKey. This is
	 * the same derivation the constructor performs inline, so the result matches while the device
	 * identity and hash ID stay the same.
	 */
	private void generateDeviceKey() {
		String key = "";
		String deviceId = "";
		if( DeviceUtil.getMacAddress(this.context) != null) {
			deviceId =  DeviceUtil.getMacAddress(this.context).replaceAll(":", "").replaceAll("-", "");
		}
		if(deviceId == null || "".equals(deviceId))  {
			deviceId = DeviceUtil.getDeviceId(this.context);
        }
		key = this.hashString(deviceId);
		key = this.generateKey(key);

		this.generatedKey = key;
    }

	/**
	 * Runs on every construction. System.loadLibrary ignores repeat loads of a library already
	 * loaded by the same class loader.
	 */
	private static void loadNativeLibraries() {
		System.loadLibrary("MobileCryptoX");
		System.loadLibrary("MobileCryptoM");
	}

	/**
	 * Copies two asset files into a per-app directory and passes their full paths, as
	 * default-charset bytes, to cryptoLoadLibrary. If mkdirs fails, the copies are skipped and the
	 * error is reported and logged, but cryptoLoadLibrary is still called with the same paths.
	 */
	private void initCryptoLibrary() {
		String signDirStr = "/data/data/" + this.context.getPackageName() + "/lgcnssign/";
		try {
			File signDir = new File(signDirStr);
			if (!signDir.isDirectory()) {
				if (!signDir.mkdirs()) {
					throw new IOException();
				}
			}

			this.copyAssetToDir("libMobileCryptoX.so", signDirStr);
			this.copyAssetToDir("libMobileCryptoX.dat", signDirStr);

		} catch (IOException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			logError(e);
		}

		// These paths use the same directory string that copyAssetToDir wrote into, so the native
		// side receives the files just copied.
		String soPathstr = signDirStr + "libMobileCryptoX.so";
		String datPathstr = signDirStr + "libMobileCryptoX.dat";
		byte[] soPathbyte = soPathstr.getBytes();
		byte[] datPathbyte = datPathstr.getBytes();

		this.cryptoLib.cryptoLoadLibrary(soPathbyte, datPathbyte);
	}

	/**
	 * Copies one asset to dir + "/" + infile, replacing any existing file. It reads at most 1024
	 * bytes per call even though the buffer holds 8192. Errors while copying are reported and
	 * logged here, not passed to the caller.
	 */
	private void copyAssetToDir(String infile, String dir) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		BufferedOutputStream bout = null;
		BufferedInputStream bin = null;

		try {
			byte[] buf = new byte[8192];
			in = this.context.getAssets().open(infile);

			bin = new BufferedInputStream(in);
			out = new FileOutputStream(new File(dir + "/" + infile));
			bout = new BufferedOutputStream(out);

			// A return of -1 marks end of stream and ends the loop; each positive count is written
			// exactly as read.
			int read = bin.read(buf, 0, 1024);

			while(read != -1) {
				bout.write(buf, 0, read);
				read = bin.read(buf, 0, 1024);
			}
			// Flushes the buffered bytes before the close calls below.
			bout.flush();
		} catch(Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			logError(e);
		} finally {
			// Closes the buffered wrappers before the streams beneath them. An exception from one
			// close skips the remaining closes in this block.
			try {
				if(bout != null) {
					bout.close();
				}
				if(out != null) {
					out.close();
				}
				if(bin != null) {
					bin.close();
				}
				if(in != null) {
					in.close();
				}
			}catch(Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				logError(e);
			}
		}
	}

	/**
	 * Sends a synchronous GET to url, adding only the header values that are Strings. A
	 * non-success status returns null. A body starting with {"result":" has that prefix and every
	 * "} removed, e.g. {"result":"ABCD"} becomes ABCD; any other body is returned unchanged.
	 * Exceptions are reported and logged and yield null.
	 */
	private String fetchPublicKey(Map<String, Object> header, String url) {
		try {
			// http get
			httpManager.setRequestMethod("GET");

			// add headers
			if (header!= null) {
				Iterator<Map.Entry<String, Object>> iter = header.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					Object value = entry.getValue();

					if(value instanceof String) {
						String strVal = (String)value;
						httpManager.setRequestHeader(key, strVal);
					}
				}
			}
			// request
			httpManager.setRequestURL(url);
			HashMap<String, Object> resultMap = this.httpManager.requestSynchronous();
			// check
			int statusCode = Integer.parseInt(resultMap.get("responseCode").toString());
			boolean success = HttpUtil.isSuccessHttpCode(statusCode);

			if (! success) {
				logInfo("Error : requestPublicKey response code = " + resultMap.get("responseCode").toString());
			} else {
				String response = (String)resultMap.get("response");

				if (null != response && response.startsWith("{\"result\":\"")) {
					response = response.replaceAll("\\{\"result\":\"","");
					response = response.replaceAll("\"\\}","");
					return response;
				}
				return resultMap.get("response").toString();
			}
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			logError(e);
		}
		return null;
	}

	/**
	 * Derives a key from seed with cryptoKeyGeneration, passing the configured hash ID as both
	 * initialise arguments. The output is 20 or 32 bytes depending on that ID and is returned
	 * through toHex. A null seed, an unlisted hash ID, or any nonzero native return, including
	 * from finalize, gives null.
	 */
	public final String generateKey(String seed) {
		String key = "";
	    byte[] keyBuf = null;

	    if (seed == null) {
	    	return null;
	    }

	    // init
		int ret = -1;
		byte[] handle = new byte[MSecurity.pointerLen];
		byte[] plain = seed.getBytes();

		switch (this.getHashId()) {
	      case 291: // SHA1
	    	keyBuf = new byte[SHA1_LEN];
	        break;
	      case 292: // SHA256
	    	  keyBuf = new byte[SHA256_LEN];
	          break;
	      default:
	    	  return null;
	    }

		ret = this.cryptoLib.cryptoInitialize(handle, this.getHashId(), this.getHashId());
		if (ret != 0) {
			LogUtil.log(TAG, "CRYPTO_Initialize Error generateKey: " + ret);
		} else {

			// generate key
			ret = this.cryptoLib.cryptoKeyGeneration(handle, plain, keyBuf);
			if (ret != 0) {
				LogUtil.log(TAG, "CRYPTO_KeyGeneration Error generateKey: " + ret);
			} else {
				// finalize
				ret = this.cryptoLib.cryptoFinalize(handle);
				if (ret != 0) {
					LogUtil.log(TAG, "CRYPTO_Finalize Error generateKey: " + ret);
				} else {
					key = ByteCodec.toHex(keyBuf, "", false);
					return key;
				}
			}
		}
		// key is null
		return null;
	 }

	 /**
	  * Fills RANDOM_LEN (20) random bytes and returns them through toHex, or null on any native
	  * failure. The RNG ID is 293 only when rngId is "RNG_ID" and 0 otherwise, the same mapping
	  * getRngId uses.
	  */
	 public final String generateRandom(){
		 int ret = -1;
		 String key = "";
		 int rngID = 0;

		 byte[] handle = new byte[MSecurity.pointerLen];
		 byte[] keyBuf = new byte[RANDOM_LEN];

		 if ("RNG_ID".equals(this.rngId)) {
			 rngID = 293;
		  }

		  ret = this.cryptoLib.cryptoInitialize(handle, rngID, rngID);
		  if (ret != 0) {
			  LogUtil.log(TAG, "CRYPTO_Initialize Error generateRandom: " + ret);
		  } else {

			  // generate key
			  ret = this.cryptoLib.cryptoGetRandom(handle, keyBuf, RANDOM_LEN);
			  if (ret != 0) {
				  LogUtil.log(TAG, "CRYPTO_GetRandom Error generateRandom: " + ret);
			  } else {
				  // finalize
				  ret = this.cryptoLib.cryptoFinalize(handle);
				  if (ret != 0) {
					  LogUtil.log(TAG, "CRYPTO_Finalize Error generateRandom: " + ret);
				  } else {
					  key = ByteCodec.toHex(keyBuf, "", false);
					  return key;
				  }
			  }
		  }
		  // handle is null
		  return null;
	 }

	 /**
	  * Encrypts key under publicKey, both in the form hexToBytes reads, with the getAsymId value
	  * passed as both initialise arguments. The output always occupies the whole
	  * ENCRYPT_BUFFER_LEN (128) byte buffer. Initialise, key-set or encrypt failures return null.
	  * A finalize failure is only logged, and the ciphertext is still returned.
	  */
	 public final String encryptKey(String key, String publicKey){

		byte[] handle = new byte[MSecurity.pointerLen];
    	byte[] encrypted = new byte[MSecurity.ENCRYPT_BUFFER_LEN];
    	byte[] keyArray = ByteCodec.hexToBytes(key);
    	byte[] pubKeyArray = ByteCodec.hexToBytes(publicKey);
    	int encryptAsymType = this.getAsymId();
    	int encrytAlignType = this.getAsymId();

		int ret = this.cryptoLib.cryptoInitialize(handle,
				encryptAsymType,
				encrytAlignType);
		if (ret != 0) {
			LogUtil.log(TAG, "CRYPTO_Initialize Error encryptKey: " + ret);
			return null;
		} else {

			// The same public-key bytes are set on the handle and then passed to
			// cryptoPublicEncrypt.
			ret = this.cryptoLib.cryptoKeySet(handle, pubKeyArray);
			if (ret != 0) {
				LogUtil.log(TAG, "CRYPTO_KeySet Error encryptKey: " + ret);
				return null;
			} else {
				ret = this.cryptoLib.cryptoPublicEncrypt(handle, pubKeyArray, keyArray,
									encrypted);
				if(ret != 0) {
					LogUtil.log(TAG, "CRYPTO_RSA_Public_Encrypt Error encryptKey: " + ret);
					return null;
				}

				ret = this.cryptoLib.cryptoFinalize(handle);

				if (ret != 0) {
					LogUtil.log(TAG, "CRYPTO_cryptoFinalize Error encryptKey: " + ret);
				}

			}
		}
    	return ByteCodec.toHex(encrypted, "", false);
    }

	/**
	 * Encrypts the string's default-charset bytes under key and returns toHex of the ciphertext.
	 * encryptByPublicKey returns null on failure, and that null goes straight to toHex.
	 */
	private String encryptWithKey(String dataStr, String key) {
	   	byte[] byteArray = dataStr.getBytes();
	   	byte[] encrypted = this.encryptByPublicKey(byteArray, key);

	   	return ByteCodec.toHex(encrypted, "", false);
	 }

	/**
	 * Reverses encryptWithKey: it converts from the hex form, decrypts with key and decodes with
	 * the default charset. The result is null when decryption fails.
	 */
	private String decryptWithKey(String encrypted, String key) {
	   	byte[] encryptedArray = ByteCodec.hexToBytes(encrypted);
	   	byte[] decrypted = this.decryptByKey(encryptedArray, key);
		String decryptedStr = null;

		if (decrypted != null) {
	   		decryptedStr = new String(decrypted);
	   	} else {
	   		decryptedStr = null;
	   	}

	   	return decryptedStr;
	 }

	/**
	 * Encrypts with the symmetric cipher and mode from getCipherId and getModeId, using key after
	 * hexToBytes. Initialise or key-set failures leave the result null, and an encryption failure
	 * returns null. A finalize failure is only logged, and the ciphertext is still returned.
	 */
	private byte[] encryptByPublicKey(byte[] byteArray, String key) {
		byte[] handle = new byte[MSecurity.pointerLen];
		int len = byteArray.length;
    	byte[] keyArray = ByteCodec.hexToBytes(key);
    	byte[] encrypted = null;
    	// Init.
    	int encryptSymType = this.getCipherId();
    	int encryptAlignType = this.getModeId();

		int ret = this.cryptoLib.cryptoInitialize(handle,
													encryptSymType,
													encryptAlignType);

		if (ret != 0) {
			LogUtil.log(TAG, "CRYPTO_Initialize Error encrytByPublicKey: " + ret);
		} else {

			// init key
			ret = this.cryptoLib.cryptoKeySet(handle, keyArray);
			if (ret != 0) {
				LogUtil.log(TAG, "CRYPTO_KeySet Error encrytByPublicKey: " + ret);
			} else {
				// The output buffer is sized by the library for this input length before
				// encryption, because the ciphertext may be longer than the plaintext.
				int encryptedLen = cryptoLib.cryptoGetExpectEncSize(handle, len);
			    encrypted = new byte[encryptedLen];
				int rv = this.cryptoLib.cryptoEncryptData(handle, byteArray, encrypted);
				if(rv != 0) {
					LogUtil.log(TAG, "CRYPTO_EncryptData Error encryptByKey: " + rv);
					return null;
				} else {
					ret = this.cryptoLib.cryptoFinalize(handle);
					if (ret != 0) {
						LogUtil.log(TAG, "CRYPTO_RSA_Public_Encrypt Error encrytByPublicKey: " + ret);
					}
				}
			}
		}
	    return encrypted;
	 }

	/**
	 * Decrypts symmetrically with the same cipher and mode IDs. The buffer is as long as the
	 * ciphertext and is then cut to the plain length, e.g. 32 ciphertext bytes holding 20 plain
	 * bytes give a 20-byte result. Unlike encryption, a finalize failure here returns null.
	 */
	private byte[] decryptByKey(byte[] byteArray, String key) {
		byte[] handle = new byte[MSecurity.pointerLen];
    	byte[] keyArray = ByteCodec.hexToBytes(key);
    	byte[] decrypted = null;
    	// Init.
    	int decryptSymType = this.getCipherId();
    	int encryptAlignType = this.getModeId();

		int ret = this.cryptoLib.cryptoInitialize(handle,
													decryptSymType,
													encryptAlignType);
		if (ret != 0) {
			LogUtil.log(TAG, "CRYPTO_Initialize Error encrytByPublicKey: " + ret);
		} else {

			// init key
			ret = this.cryptoLib.cryptoKeySet(handle, keyArray);
			if (ret != 0) {
				LogUtil.log(TAG, "CRYPTO_KeySet Error encrytByPublicKey: " + ret);
			} else {

				decrypted = new byte[byteArray.length];
				int rv = this.cryptoLib.cryptoDecryptData(handle, byteArray, decrypted);
				if(rv != 0) {
					LogUtil.log(TAG, "CRYPTO_DecryptData Error decryptByKey: " + rv);
				} else {
					// GetPlainDataLen takes no handle, so it reports the length from the library's
					// most recent decryption; it has to be read right after cryptoDecryptData.
					int len = this.cryptoLib.GetPlainDataLen();
					byte[] result = new byte[len];
					System.arraycopy(decrypted, 0, result, 0, len);

					ret = this.cryptoLib.cryptoFinalize(handle);
					if (ret != 0) {
						LogUtil.log(TAG, "CRYPTO_Finalize Error decryptByKey: " + ret);
					} else {
						return result;
					}
				}
			}
		}
	    return null;
	 }

	/**
	 * Hashes data with the configured hash ID and returns the raw digest as a default-charset
	 * String, not hex; this is the same value the constructor feeds to generateKey. An unlisted
	 * hash ID returns null, and an initialise or hash failure leaves null. A finalize failure is
	 * only logged.
	 */
	private String hashString(String data) {
	    String key = null;
	    byte[] keyBuf = null;

		byte[] plain = data.getBytes();

		switch (this.getHashId()) {

	      case 291: { // SHA1
	    	keyBuf = new byte[SHA1_LEN];
	        break;
	      }
	      case 292: { // SHA256
	    	  keyBuf = new byte[SHA256_LEN];
	          break;
	      }
	      default:
	    	  return null;
	    }
		byte[] handle = new byte[MSecurity.pointerLen];

		int initRet = this.cryptoLib.cryptoInitialize(handle, 291, 291);

		if( initRet != 0) {
			LogUtil.log(TAG, "CRYPTO_InitializeHash Error : " + initRet);

		} else {

			int hashRet = this.cryptoLib.cryptoHash(this.getHashId(),plain, keyBuf);
			if(hashRet != 0) {
				LogUtil.log(TAG, "CRYPTO_Hash Error : " + hashRet);
			} else {
				int finalRet = this.cryptoLib.cryptoFinalize(handle);
				if(finalRet != 0) {
					LogUtil.log(TAG, "CRYPTO_Finalize Hash Error : " + finalRet);
				}
				key = new String(keyBuf);
			}
		}

		return key;
	 }

	 /**
	  * Maps the cipher name to its native ID: "CIPHER_ID_AES" to 276, "CIPHER_ID_SEED" to 277,
	  * "CIPHER_ID_ARIA" to 278, and anything else to 0.
	  */
	 private int getCipherId() {
	    int ret = 0;
	    if ("CIPHER_ID_AES".equals(this.cipherId)) {
	       ret = 276;
	    }
	    else if("CIPHER_ID_SEED".equals(this.cipherId)) {
	      ret = 277;
	    }
	    else if("CIPHER_ID_ARIA".equals(this.cipherId)) {
	        ret = 278;
	    }
	    return ret;
	 }

	 /**
	  * Maps "MODE_ID_ECB" to 306 and "MODE_ID_CBC" to 307; every other name gives 0.
	  */
	 private int getModeId() {
	    int ret = 0;
	    if ("MODE_ID_ECB".equals(this.modeId)) {
	    	ret = 306;
	    }
	    else if ("MODE_ID_CBC".equals(this.modeId)) {
	    	ret = 307;
	    }
	    return ret;
	 }

	 /**
	  * The result selects both the digest buffer size and the ID passed to the native hash and
	  * key-generation calls; 0 makes those paths return null.
	  */
	 private int getHashId() {
	    int ret = 0;
	    if ("HASH_ID_SHA1".equals(this.hashId)) {
	    	ret = 291;
	    }
	    else if("HASH_ID_SHA256".equals(this.hashId)) {
	    	ret = 292;
	    }
		return ret;
	 }

	 private int getRngId() {
	    int ret = 0;
	    if ("RNG_ID".equals(this.rngId)) {
		    ret = 293;
	    }
		return ret;
	  }

	  /**
	   * Only "ASYM_ID_RSAES_OAEP" is recognised, mapping to 296; encryptKey uses this value for
	   * both initialise arguments.
	   */
	  private int getAsymId() {
	    int ret = 0;
	    if("ASYM_ID_RSAES_OAEP".equals(this.asymId)) {
	    	ret = 296;
	    }
	    return ret;
	  }

	  private String getUrl() {
		  return this.url;
	  }

	  final String getKeyUrl() {
		  return this.keyUrl;
	  }

	  /**
	   * Parses keySizeText, throwing NumberFormatException when the text is not a number.
	   */
	  private int getKeySize() {
		  int keySize = Integer.parseInt(this.keySizeText);
		  return keySize;
	  }

	/**
	 * Sends a GET to the url given at construction, adding only the header values that are
	 * Strings. With valid JSON and a success status, the parsed object goes to success when its
	 * "result" is the string "true" and to error otherwise. Every other outcome sends the string
	 * form of a map holding result, code and message. orderJson is read only on network failure.
	 */
	public final void requestAsync(final String orderJson, Map<String, Object> header,
             final CallbackContext callbackContext) {

		try {
			// init
			httpManager.setRequestMethod("GET");

			// add headers
			if (header!= null) {
				Iterator<Map.Entry<String, Object>> iter = header.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					Object value = entry.getValue();

					if(value instanceof String) {
						String strVal = (String)value;
						httpManager.setRequestHeader(key, strVal);
					}

				}
			}
			// request
			httpManager.setRequestURL(this.url);
			httpManager.requestAsynchronous(new MHttpCallback() {

				@Override
				public void onSuccess(Map<String, Object> resultMap) {

					Map<String, Object> fnResult = new HashMap<String, Object>();

					// These defaults are reported when the body is not JSON: result "false" and
					// code "401".
					String reqResult = "false"; //default
					String statusCode = "401"; //default
					String resMessage = "unknown error.";

					//checker
					String result = (String)resultMap.get("response");
					LogUtil.log(TAG, "requestAsync(onSuccess).result : " + result );
					boolean isJsonValid = HttpUtil.isValidJSON(result);
					if(isJsonValid){
						try {
							JSONObject rsltJson = new JSONObject(result);

							// statusCode is replaced before "result" is read, so a JSON body
							// without "result" reports the real HTTP code in the catch below.
							statusCode 	 = String.valueOf(resultMap.get("responseCode"));

							reqResult  = rsltJson.getString("result");

							//response
							fnResult.put("response", rsltJson);

							if(HttpUtil.isSuccessHttpCode(Integer.parseInt(statusCode))) {
								fnResult.put("result", reqResult);
								if("true".equals(reqResult)) {
									callbackContext.success(rsltJson);
								} else {
									callbackContext.error(rsltJson);
								}
							}else{
								fnResult.put("result", reqResult);
								fnResult.put("code", statusCode);
								fnResult.put("message", resMessage);

								// fnResult.toString() is HashMap's own string form, such as
								// {result=false, code=404, message=unknown error.}, not JSON.
								callbackContext.error(fnResult.toString());
							}
						} catch (JSONException e) {
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log(TAG, e);
							fnResult.put("result", reqResult);
							fnResult.put("code", statusCode);
							fnResult.put("message", resMessage);
							callbackContext.error(fnResult.toString());
						}
					} else {
						LogUtil.log(TAG, "response is not json format.");
						resMessage = "response is not json format.";
						fnResult.put("result", reqResult);
						fnResult.put("code", statusCode);
						fnResult.put("message", resMessage);
						callbackContext.error(fnResult.toString());
					}
				}

				@Override
				public void onFailure(HashMap<String, Object> resultMap) { //network error case

					Map<String, Object> fnResult = new HashMap<String, Object>();

					String reqResult = "false";
					String statusCode = "500"; //default
					String orderId = "";

					try {
						JSONObject rsltJson = new JSONObject(orderJson);
						LogUtil.log(TAG, "onFailure rsltJson");
						orderId = rsltJson.getString("orderId");
						fnResult.put("orderId", orderId);
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log(TAG, e);
					}

					fnResult.put("result", reqResult);
					fnResult.put("code", statusCode);
					fnResult.put("message", "response is not json format.");
					callbackContext.error(fnResult.toString());
				}
			});
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}
    }

	/**
	 * Follows the same flow as requestAsync but sends the request to the url argument. userInfo
	 * decides where onFailure looks for the orderId.
	 */
	public final void requestAsyncToUrl(final String orderJson, Map<String, Object> header,
                final String url, final String userInfo, final CallbackContext callbackContext) {

        try {
            // init
            httpManager.setRequestMethod("GET");

            // add headers
            if (header != null) {
                Iterator<Map.Entry<String, Object>> iter = header.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof String) {
                        String strVal = (String)value;
                        httpManager.setRequestHeader(key, strVal);
                    }
                }
            }
            // request
            httpManager.setRequestURL(url);
            httpManager.requestAsynchronous(new MHttpCallback() {
                @Override
                public void onSuccess(Map<String, Object> resultMap) {

                    Map<String, Object> fnResult = new HashMap<String, Object>();

                    String reqResult = "false"; //default
                    String statusCode = "401"; //default
                    String resMessage = "unknown error.";

                    //checker
                    String result = (String)resultMap.get("response");
                    LogUtil.log(TAG, "requestAsyncToUrl(onSuccess).result : " + result);
                    boolean isJsonValid = HttpUtil.isValidJSON(result);
                    if (isJsonValid) {
                        try {
                            JSONObject rsltJson = new JSONObject(result);

                            statusCode = String.valueOf(resultMap.get("responseCode"));

                            reqResult = rsltJson.getString("result");

                            //response
                            if (rsltJson.has("userInfo")) {
                                fnResult.put("response", rsltJson);
                            } else {
                                JSONArray rsltArray = rsltJson.getJSONArray("userInfos");
                                JSONObject rsltObj = rsltArray.getJSONObject(0);
                                fnResult.put("response", rsltObj);
                            }

                            if (HttpUtil.isSuccessHttpCode(Integer.parseInt(statusCode))) {
                                fnResult.put("result", reqResult);
                                if ("true".equals(reqResult)) {
                                    callbackContext.success(rsltJson);
                                } else {
                                    callbackContext.error(rsltJson);
                                }
                            } else {
                                fnResult.put("result", reqResult);
                                fnResult.put("code", statusCode);
                                fnResult.put("message", resMessage);

                                callbackContext.error(fnResult.toString());
                            }
                        } catch (JSONException e) {
                            MXPReportHandler.getInstance().reportThrowable(e);
                            LogUtil.log(TAG, e);
                            fnResult.put("result", reqResult);
                            fnResult.put("code", statusCode);
                            fnResult.put("message", resMessage);
                            callbackContext.error(fnResult.toString());
                        }
                    } else {
                        LogUtil.log(TAG, "response is not json format.");
                        resMessage = "response is not json format.";
                        fnResult.put("result", reqResult);
                        fnResult.put("code", statusCode);
                        fnResult.put("message", resMessage);
                        callbackContext.error(fnResult.toString());
                    }
                }

				@Override
				public void onFailure(HashMap<String, Object> resultMap) { //network error case

					Map<String, Object> fnResult = new HashMap<String, Object>();

					String reqResult = "false";
					String statusCode = "500"; //default
					String orderId = "";

					try {
						JSONObject rsltJson = new JSONObject(orderJson);
						LogUtil.log(TAG, "onFailure rsltJson");
						// With a non-empty userInfo, orderId is read from
						// data.userInfos[0].orderId in orderJson; otherwise it is read from the
						// top-level orderId.
						if (userInfo != null && !"".equals(userInfo)) {
							JSONObject data = rsltJson.getJSONObject("data");
							JSONArray userInfosArray = data.getJSONArray("userInfos");
							JSONObject userInfosObj = userInfosArray.getJSONObject(0);
							orderId = userInfosObj.getString("orderId");
						} else {
							orderId = rsltJson.getString("orderId");
						}
						fnResult.put("orderId", orderId);
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log(TAG, e);
					}

					fnResult.put("result", reqResult);
					fnResult.put("code", statusCode);
					fnResult.put("message", "response is not json format.");
					callbackContext.error(fnResult.toString());
				}
            });
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(TAG, e);
        }
    }

	/**
	 * Copies header, body, response and status from a result map into a JSONObject. body and
	 * response fill in for each other: a map holding only body "x" yields both body and response
	 * as "x". Header keys and values are cast to String and status to Integer, so other types
	 * throw ClassCastException.
	 */
	private static JSONObject convertResultMap3 (HashMap<?, ?> resultMap) throws JSONException {
		JSONObject headerJson = null;
		JSONObject resultMapJson = new JSONObject();

		boolean isHeaderContained = resultMap.containsKey("header");
		boolean isBodyContained = resultMap.containsKey("body");
		boolean isResponseContained = resultMap.containsKey("response");

		// header
		if (isHeaderContained) {
			HashMap<String, String> headerMap = (HashMap<String, String>) resultMap.get("header");

			Iterator it = headerMap.keySet().iterator();

			headerJson = new JSONObject();
			while (it.hasNext()) {
				String key = (String)it.next();
				String value = (String)headerMap.get(key);
				headerJson.put(key, value);
			}

			logInfo("convertResultMap(1) : headerJson=" + headerJson);
			resultMapJson.put("header", headerJson);
		}

		// body
		if (isBodyContained && null != resultMap.get("body")) {
			String bodyStr = (String)resultMap.get("body");
			resultMapJson.put("body", bodyStr);
			if (null == resultMap.get("response")) {
				resultMapJson.put("response", bodyStr);
			}
			logInfo("convertResultMap(1) : (String)resultMap.get(body)=" + bodyStr);
		}

		// response
		if (isResponseContained) {
			String respStr = (String)resultMap.get("response");
			resultMapJson.put("response", respStr);
			if (null == resultMap.get("body")) {
				resultMapJson.put("body", respStr);
			}
			logInfo("convertResultMap(1) : (String)resultMap.get(response)=" + respStr);
		}

		// status
		if (resultMap.containsKey("status")) {
			int status = (Integer)resultMap.get("status");
			resultMapJson.put("status", status);
			logInfo("convertResultMap(1) : status=" + status);
		}

		return resultMapJson;
	}

	/**
	 * Creates localKey and stores it encrypted. A null publicKey seeds generateKey with
	 * generateRandom's output; otherwise the given string is the seed. It returns false when
	 * derivation fails. On success, localKey is encrypted with generatedKey and written under the
	 * deviceKey preference, which loadDeviceKey reads at the next construction.
	 */
	public boolean initLocalObject(String publicKey) {
		 // LocalKey 생성
		 String key = "";

		 if (publicKey == null) {
			 key = generateRandom();
		 }
		 else {
			 key = publicKey;
		 }

		 localKey = generateKey(key);
		 if(localKey == null) {
			return false;
		 }

		 // save local account
		 String key1 = PrefManager.SecurityKey.deviceKey.toString();
		 String localKeyEncrypted =this.encryptWithKey(this.localKey, this.generatedKey);

		 prefManager.putString(key1, localKeyEncrypted);
		 return true;
	 }

	/**
	 * Encrypts data with localKey and fills localResult with the ciphertext bytes and the stored
	 * encrypted key read back from preferences. When either is missing, only result is set to
	 * false, and data and key keep earlier values.
	 */
	public MCryptoData encryptLocalData(final String data) {
		byte[] dataArray = data.getBytes();
		byte[] encryptedData = this.encryptByPublicKey(dataArray, localKey);

		String key = PrefManager.SecurityKey.deviceKey.toString();
		String encryptedKey =this.prefManager.getString2(key);

		if(encryptedKey != null && encryptedData != null){
	    	localResult.data = encryptedData;
	    	localResult.key = encryptedKey;
	    	localResult.result = true;
		} else {
			localResult.result = false;
		}

		return localResult;
	}

	/**
	 * Encrypts each element with localKey into a JSONArray of toHex strings; a null or empty input
	 * gives an empty array. Success depends only on the stored encrypted key existing. On failure
	 * arrayResult.datas keeps its earlier value, and a null element throws NullPointerException.
	 */
	public final MCryptoData encryptArray(String[] dataArray) {
		byte[] encryptedData = null;
		JSONArray encryptedArray = new JSONArray();

		if( dataArray != null && dataArray.length > 0)  {
			for(int i = 0, len = dataArray.length; i < len; i ++) {
				encryptedData = this.encryptByPublicKey(dataArray[i].getBytes(), localKey);
				encryptedArray.put(ByteCodec.toHex(encryptedData, "", false));
			}
		}

		String key = PrefManager.SecurityKey.deviceKey.toString();
		String encryptedKey =this.prefManager.getString2(key);

		if(encryptedKey != null){
	    	arrayResult.datas = encryptedArray;
	    	arrayResult.key = encryptedKey;
	    	arrayResult.result = true;
		} else {
			arrayResult.result = false;
		}

		return arrayResult;
	}

	/**
	 * Encrypts raw bytes with localKey and returns their toHex form.
	 */
	private String encryptBytes(byte[] data) {
		byte[] encryptedData = this.encryptByPublicKey(data, localKey);

		return ByteCodec.toHex(encryptedData, "", false);
	}

	/**
	 * Does the same as encryptLocalData, but for bytes already in hand.
	 */
	private MCryptoData encryptToResult(byte[] data) {
		byte[] encryptedData = this.encryptByPublicKey(data, localKey);

		String key = PrefManager.SecurityKey.deviceKey.toString();
		String encryptedKey =this.prefManager.getString2(key);

		if(encryptedKey != null && encryptedData != null){
	    	localResult.data = encryptedData;
	    	localResult.key = encryptedKey;
	    	localResult.result = true;
		} else {
			localResult.result = false;
		}

		return localResult;
	}

	/**
	 * Decrypts the hex form of dataStr with localKey and stores the plain bytes in localResult.
	 * Unlike the encrypt methods, a failure also sets data and key to null.
	 */
	public final MCryptoData decryptString(String dataStr, String key) {
		byte[] data = ByteCodec.hexToBytes(dataStr);
		byte[] decryptedData = this.decryptByKey(data, localKey);
		if(decryptedData != null) {
			localResult.data = decryptedData;
	    	localResult.key = null;
	    	localResult.result = true;
		}else{
			localResult.result = false;
			localResult.data = null;
	    	localResult.key = null;
		}

		return localResult;
	}

	/**
	 * Decrypts each hex entry with localKey into a JSONArray of Strings and stops at the first
	 * failure. For example, with three entries where the second fails, result is false and
	 * arrayResult.datas keeps its previous value. A null or empty input succeeds with an empty
	 * array.
	 */
	public final MCryptoData decryptArray(String[] dataStrArray, String key) {
		String decryptedDataStr = "";
		JSONArray decryptedArray = new JSONArray();

		boolean result = true;
		if( dataStrArray != null && dataStrArray.length > 0)  {
			for(int i = 0, len = dataStrArray.length; i < len; i ++) {
				decryptedDataStr = this.decryptBytesToString(ByteCodec.hexToBytes(dataStrArray[i]));
				if(decryptedDataStr != null) {
					decryptedArray.put(decryptedDataStr);
				}else{
					result = false;
					break;
				}
			}
		}

		if(result){
	    	arrayResult.datas = decryptedArray;
	    	arrayResult.key = null;
	    	arrayResult.result = true;
		} else {
			arrayResult.result = false;
		}

		return arrayResult;
	}

	/**
	 * Decrypts with localKey and decodes with the default charset; the result is null on failure.
	 */
	private String decryptBytesToString(byte[] data) {
		String decryptedDataStr = null;
		byte[] decryptedData = this.decryptByKey(data, localKey);
		if(decryptedData != null) {

			decryptedDataStr = new String(decryptedData);
		}

		return decryptedDataStr;
	}

	/**
	 * Decrypts with localKey into localResult, clearing data and key when decryption fails.
	 */
	private MCryptoData decryptToResult(byte[] data) {
		byte[] decryptedData = this.decryptByKey(data, localKey);

		if(decryptedData != null) {
			localResult.data = decryptedData;
	    	localResult.key = null;
	    	localResult.result = true;
		}else{
			localResult.result = false;
			localResult.data = null;
	    	localResult.key = null;
		}
		return localResult;
	}

	/**
	 * Uses generatedKey rather than localKey, so the result depends only on the device identity
	 * and needs no initLocalObject call.
	 */
	public final String encrypt(String src) {
		return this.encryptWithKey(src, this.generatedKey);
	}

	/**
	 * Null or empty input gives null, not an empty array; each slot holds whatever encrypt
	 * returned for that element.
	 */
	public final String[] encryptAll(String[] srcArray) {
		if( srcArray != null && srcArray.length > 0)  {
			String[] rtReturn = new String[srcArray.length];
			for(int i = 0, len = srcArray.length; i < len; i ++) {
				rtReturn[i]=this.encrypt(srcArray[i]);
			}
			return rtReturn;
		}
		return null;
	}

	/**
	 * Reverses encrypt with generatedKey, returning null when decryption fails.
	 */
	public final String decrypt(String dst) {
		return this.decryptWithKey(dst, this.generatedKey);
	}

	/**
	 * Null or empty input gives null; an element that fails to decrypt leaves a null in its slot.
	 */
	public final String[] decryptAll(String[] dstArray) {
		if( dstArray != null && dstArray.length > 0)  {
			String[] rtReturn = new String[dstArray.length];
			for(int i = 0, len = dstArray.length; i < len; i ++) {
				rtReturn[i]=this.decrypt(dstArray[i]);
			}
			return rtReturn;
		}
		return null;
	}

	public final MCryptoData encryptFile(String src, String dst) {
		int keyLength = Integer.parseInt(this.keySizeText); //keysize

		//file read & write
		FileInputStream fin = null;
		FileOutputStream fout = null;
		byte[] readBuf = null;
		byte[] writeBuf = null;
		byte[] handle = new byte[MSecurity.pointerLen];
		int readLen = 0;
		int encSymType = this.getCipherId();
		int encPadType = this.getModeId();

		int ret = -1;
		try {
			src = URLDecoder.decode(src, "UTF-8");
			dst = URLDecoder.decode(dst, "UTF-8");

			File fileRead = new File(src.replace("file://", ""));
			File fileWrite = new File(dst.replace("file://", ""));

			if (!fileWrite.exists()) {
				fileWrite.createNewFile();
			}

			fin = new FileInputStream(fileRead);
			fout = new FileOutputStream(fileWrite);

			// The buffer starts at keyLength bytes, and the first read fills it unless the file is
			// shorter.
			readBuf = new byte[keyLength];

			ret = this.cryptoLib.cryptoInitialize(handle, encSymType, encPadType);
			if(ret != 0) {
				LogUtil.log(TAG, initErrorPrefix + ret);
				return null;
			}

			ret = this.cryptoLib.cryptoKeySet(handle, ByteCodec.hexToBytes(this.localKey) );
			if(ret != 0) {

				LogUtil.log(TAG, keySetErrorPrefix + ret);
				return null;

			} else {
				// a file shorter than the key size is read in one piece
				boolean isShortFile = false;

				// A file shorter than keyLength is read in one piece into a buffer of exactly its
				// length. For example, a 500-byte file with keyLength 1024 is read once and
				// encrypted with mode 2 through the isShortFile branch.
				if(fileRead.length() < keyLength) {
					readBuf = new byte[(int)fileRead.length()];
					readLen = (int)fileRead.length();
					isShortFile = true;
				} else {
					readLen = 1024;
				}

				int blockLen = 1024;
				int fin_len = 0;
				fin_len = fin.read(readBuf, 0, readLen);
				while (fin_len > 0) {

					// After the first pass, blockLen is the size of the current buffer. For
					// example, with keyLength 1024, a 2500-byte file is read as 1024, 1024 and
					// then 452 bytes, and only 452 < 1024 selects mode 2.
					if(blockLen < keyLength) { // last block
						writeBuf = new byte[cryptoLib.cryptoGetExpectEncSize(handle, readBuf.length)];
						ret = this.cryptoLib.cryptoEncryptDataforFile(handle, readBuf, writeBuf, 2);
					} else {
						if(isShortFile) {

							writeBuf = new byte[cryptoLib.cryptoGetExpectEncSize(handle, readBuf.length)];
							ret = this.cryptoLib.cryptoEncryptDataforFile(handle, readBuf, writeBuf, 2);
							isShortFile = false;
						} else {
							writeBuf = new byte[readBuf.length];
							ret = this.cryptoLib.cryptoEncryptDataforFile(handle, readBuf, writeBuf, 1);
						}
					}

					if(ret != 0) {
						LogUtil.log(TAG, "CRYPTO_EncryptData Error encryptByKey: " + ret);
						return null;
					}
					fout.write(writeBuf, 0, writeBuf.length);
					// fin.available() sizes the next read. At end of file it is 0, so the
					// zero-length read returns 0 and ends the loop.
					blockLen = Math.min(fin.available(), keyLength);
					readBuf = new byte[blockLen];
					fin_len = fin.read(readBuf, 0, blockLen);
				}
				ret = this.cryptoLib.cryptoFinalize(handle);
				if(ret != 0) {
					LogUtil.log(TAG, "CRYPTO_RSA_Public_Encrypt Error encrytByPublicKey: " + ret);
				}

				//local key
				String tmpLocalKey = this.encryptWithKey(this.localKey, this.generatedKey);

				if(tmpLocalKey != null){
			    	localResult.key = tmpLocalKey;
			    	localResult.result = true;
				} else {
					localResult.result = false;
				}

			}
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
				return null;
			} finally {
				// Each stream is closed in its own try, so a failure closing one still lets the
				// other close.
				try {
					if(fin != null) {
						fin.close();
					}

				} catch (IOException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log(TAG, e);
				}
				try {
					if(fout != null) {
						fout.close();
					}
				} catch (IOException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log(TAG, e);
				}
			}
		return localResult;
	}

	/**
	 * Reverses encryptFile with the same path handling and block sizing. The key argument is the
	 * encrypted key from encryptFile's result and is decrypted with generatedKey first. Each
	 * decrypted block is cut to GetPlainDataLen before writing, so padding added during encryption
	 * is not written. The first read happens before the handle is initialised.
	 */
	public final MCryptoData decryptFile(String src, String dst, String key) {
		int keyLength = Integer.parseInt(this.keySizeText); //keysize

		//file read & write
		FileInputStream fin = null;
		FileOutputStream fout = null;
		byte[] readBuf = null;
		byte[] writeBuf = null;
		byte[] handle = new byte[MSecurity.pointerLen];
		int encSymType = this.getCipherId();
		int decPadType = this.getModeId();

		int ret = -1;
		try {
			src = URLDecoder.decode(src, "UTF-8");
			dst = URLDecoder.decode(dst, "UTF-8");

			File fileRead = new File(src.replace("file://", ""));
			File fileWrite = new File(dst.replace("file://", ""));

			if (fileWrite.exists() == false) {
				fileWrite.createNewFile();
			}

			fin = new FileInputStream(fileRead);
			fout = new FileOutputStream(fileWrite);

			// key is replaced by its decrypted form, and the handle's key is set from that form
			// below.
			key = this.decryptWithKey(key, this.generatedKey);
			int fin_len = 0;
			int readLen = 0;

			// a file shorter than the key size is read in one piece
			boolean isShortFile = false;

			readBuf = new byte[keyLength];

			if(fileRead.length() < keyLength) {
				readBuf = new byte[(int)fileRead.length()];
				readLen = (int)fileRead.length();
				isShortFile = true;
			} else {
				readLen = 1024;
			}
				fin_len = fin.read(readBuf, 0, readLen);

			ret = this.cryptoLib.cryptoInitialize(handle, encSymType, decPadType);
			if(ret != 0) {
				LogUtil.log(TAG, initErrorPrefix + ret);
				return null;
			}

			ret = this.cryptoLib.cryptoKeySet(handle, ByteCodec.hexToBytes(key) );
			if(ret != 0) {
				LogUtil.log(TAG, keySetErrorPrefix + ret);
				return null;

			} else {
				int blockLen = 1024;
				while(fin_len > 0) {
					if(blockLen < keyLength) { // last block
						writeBuf = new byte[readBuf.length];
						ret = this.cryptoLib.cryptoDecryptDataforFile(handle, readBuf, writeBuf, 2);
					} else {
						if(isShortFile) {
							writeBuf = new byte[readBuf.length];
							ret = this.cryptoLib.cryptoDecryptDataforFile(handle, readBuf, writeBuf, 2);
							isShortFile = false;
						} else {
							writeBuf = new byte[readBuf.length];
							ret = this.cryptoLib.cryptoDecryptDataforFile(handle, readBuf, writeBuf, 1);
						}
					}

					if(ret != 0) {
						LogUtil.log(TAG, "CRYPTO_DecryptData Error decryptByKey: " + ret);
						return null;
					}

					// GetPlainDataLen is read after every block, because the library reports the
					// plain length of its most recent decryption.
					int len = this.cryptoLib.GetPlainDataLen();
					byte[] result = new byte[len];
					System.arraycopy(writeBuf, 0, result, 0, len);
					fout.write(result, 0, len);

					blockLen = Math.min(fin.available(), keyLength);
					readBuf = new byte[blockLen];
					fin_len = fin.read(readBuf, 0, blockLen);
				}

				ret = this.cryptoLib.cryptoFinalize(handle);
				if(ret != 0) {
					LogUtil.log(TAG, "CRYPTO_Finalize Error decryptByKey: " + ret);
					return null;
				}

				// Only result is set here; data and key keep the values from earlier calls.
				localResult.result = true;
			}

		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
			return null;
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
			}
			try {
				if(fout != null) {
					fout.close();
				}
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
			}
		}

		return localResult;
	}

}
