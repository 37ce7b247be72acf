package com.solvador.resource;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.crypto.AesCipher;
import com.solvador.util.crypto.FileCrypter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ResourceDecryptManager {

	private static final String TAG = "MXPResourceDecryptManager";

	private Context context;
	private FileCrypter decryptor;
	private String key;
	private HashMap<String, String> cache;
	private static ResourceDecryptManager instance;

	private ResourceDecryptManager(Context context) {
		this.context = context;
		this.decryptor = new FileCrypter(new AesCipher());
		this.cache = new HashMap<String, String>();
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored.
	 */
	public static ResourceDecryptManager getInstance(Context context) {

		if (instance == null) {
			instance = new ResourceDecryptManager(context);
		}

		return instance;
	}

	public final String decrypt(final String baseUrl, final String resUrl) {
		LogUtil.log(TAG, "Javascript is decrypting[" + baseUrl + "] [" + resUrl + "]");
		String result = "";

		// Other base URLs, and any read or decrypt failure, yield an empty string.
		if (baseUrl.indexOf("file://") == 0) {
			try {
				result = readFile(resUrl);
				LogUtil.log(TAG, "Success => Javascript is decrypted[" + resUrl + "]");
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
				e.printStackTrace();
			}
		}

		return result;
	}

	private String readFile(final String filePath) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
		InputStream fis = null;

		try {
			boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

			// The files directory is used when resource patching is on or the app is debuggable,
			// otherwise assets; a missing leading slash is added, so "js/a.js" and "/js/a.js" map
			// to the same file.
			if (MxpBaseProperties.useResourcePatch || isDebuggable) {
				String divider = "/";
				String path = filePath.startsWith(divider) ? filePath : divider + filePath;
				fis = new FileInputStream(context.getFilesDir().getAbsolutePath() + path);
			} else {
				fis = context.getAssets().open(filePath);
			}


			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			decryptor.decryptStream(fis, baos);

			try {
				baos.close();
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
				e.printStackTrace();
			}
			// Bytes are decoded with the platform default charset.
			return new String(baos.toByteArray());

		} finally {
			// The input stream is closed whether decryption succeeds or throws.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
					LogUtil.log(TAG, ignore);
				}
			}
		}
	}
}
