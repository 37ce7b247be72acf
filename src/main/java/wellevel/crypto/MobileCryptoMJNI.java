package wellevel.crypto;

/**
 * The Class MobileCryptoMJNI.
 */
public class MobileCryptoMJNI {

	/**
	 * No Java code here assigns plainDataLen, so GetPlainDataLen returns 0 unless native code sets
	 * the field. If it does, it looks the field up by name and type, so neither may change.
	 */
	private int plainDataLen ;

	/**
	 * These IDs are instance fields, not static, so an object is needed to read them. Their values
	 * are passed to the native library and must match its numbering.
	 */
	public final int CIPHER_ID_AES = 276;  // AES
	public final int CIPHER_ID_SEED = 277;	// SEED
	public final int CIPHER_ID_ARIA = 278;  // ARIA
	public final int HASH_ID_SHA1 = 291;	// SHA-1
	public final int HASH_ID_SHA256 = 292;	// SHA-256
	public final int RNG_ID = 293;	// RNG
	public final int ASYM_ID_RSAES_OAEP = 296;
	public final int MODE_ID_ECB = 306;
	public final int MODE_ID_CBC = 307;
	public final int AI_NO_PADDING = 1;
	public final int AI_PKCS_PADDING = 2;
	/**
	 * The native methods return int status codes, and this is the one named for success.
	 */
	public final int EC_SUCCESS = 0;
	
	/**
	 * Calling any native method of this class before its JNI library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public int GetPlainDataLen()
	{
		return plainDataLen;
	}
	
	
	/**
	 * Gets the CPU family.
	 *
	 * @return the CPU family
	 */
	public native int getCPUFamily(); 
	
	/**
	 * Crypto load library.
	 *
	 * @param libPath the lib path
	 * @param cryptoCtx the crypto ctx
	 * @return the int
	 */
	public native int cryptoLoadLibrary(byte[] libPath, byte[] cryptoCtx);
	
	/**
	 * Crypto initialize.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param algId the alg id
	 * @param option the option
	 * @return the int
	 */
	public native int cryptoInitialize(byte[] cryptoCtx, int algId, int option);
	
	/**
	 * Crypto key generation.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param params the params
	 * @param key the key
	 * @return the int
	 */
	public native int cryptoKeyGeneration(byte[] cryptoCtx, byte[] params, byte[] key);
	
	/**
	 * Crypto key rsa generation.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param params the params
	 * @param key the key
	 * @return the int
	 */
	public native int cryptoKeyRsaGeneration(byte[] cryptoCtx, byte[] params, byte[] key);
	
	/**
	 * Crypto key set.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param key the key
	 * @return the int
	 */
	public native int cryptoKeySet(byte[] cryptoCtx, byte[] key);
	
	/**
	 * Crypto get expect enc size.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param inLen the in len
	 * @return the int
	 */
	public native int 	cryptoGetExpectEncSize(byte[] cryptoCtx, int inLen);
	
	/**
	 * Crypto encrypt data.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param inData the in data
	 * @param outData the out data
	 * @return the int
	 */
	public native int cryptoEncryptData(byte[] cryptoCtx, byte[] inData, byte[] outData);
	
	/**
	 * Crypto decrypt data.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param inData the in data
	 * @param outData the out data
	 * @return the int
	 */
	public native int cryptoDecryptData(byte[] cryptoCtx, byte[] inData, byte[] outData);
	
	
	/**
	 * Crypto encrypt dataforfile.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param inFile the in file
	 * @param outData the out data
	 * @param outLen the out len
	 * @return the int
	 */
	public native int cryptoEncryptDataforFile(byte[] cryptoCtx, byte[] inFile, byte[] outData, int outLen);
	
	/**
	 * Crypto decrypt dataforfile.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param inData the in data
	 * @param outData the out data
	 * @param outLen the out len
	 * @return the int
	 */
	public native int cryptoDecryptDataforFile(byte[] cryptoCtx, byte[] inData, byte[] outData, int outLen);	
	
	/**
	 * Crypto get random.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param rnd the rnd
	 * @param rndDataLen the rnd data len
	 * @return the int
	 */
	public native int cryptoGetRandom(byte[] cryptoCtx, byte[] rnd, int rndDataLen);
	
	/**
	 * Crypto hash.
	 *
	 * @param hashAlgId the hash alg id
	 * @param msg the msg
	 * @param hashValue the hash value
	 * @return the int
	 */
	public native int cryptoHash(int hashAlgId, byte[] msg, byte[] hashValue);
	
	/**
	 * Crypto finalize.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @return the int
	 */
	public native int cryptoFinalize(byte[] cryptoCtx);
	
	/**
	 * Crypto public encrypt.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param pubKey the pub key
	 * @param inData the in data
	 * @param outData the out data
	 * @return the int
	 */
	public native int cryptoPublicEncrypt(byte[] cryptoCtx, byte[] pubKey, byte[] inData, byte[] outData);
	
	/**
	 * Crypto private decrypt.
	 *
	 * @param cryptoCtx the crypto ctx
	 * @param prvKey the prv key
	 * @param chiperData the cipher data
	 * @param plainData the plain data
	 * @return the int
	 */
	public native int cryptoPrivateDecrypt(byte[] cryptoCtx, byte[] prvKey, byte[] chiperData, byte[] plainData);

}
