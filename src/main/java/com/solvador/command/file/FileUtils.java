package com.solvador.command.file;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The File plugin: the served Apache Cordova file plugin, with the file helpers the engine's
 * own classes call.
 */
public class FileUtils extends org.apache.cordova.file.FileUtils {

	/**
	 * The bridge hands the raw arguments; they go through execute(String, JSONArray, ...) so that a
	 * subclass that overrides that form sees every call.
	 */
	@Override
	public boolean execute(String action, String rawArgs, CallbackContext callbackContext) {
		// Malformed argument JSON is answered with JSON_EXCEPTION. Returning true marks the call
		// as handled, so no invalid-action error is sent as well.
		try {
			return execute(action, new JSONArray(rawArgs), callbackContext);
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			return true;
		}
	}

	/**
	 * Passes the arguments back as a string to the file plugin's raw-argument entry point.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return super.execute(action, args.toString(), callbackContext);
	}

	/**
	 * The MIME type for the extension of a path or URL, or null when the extension is unknown.
	 */
	public static String getMimeType(String path) {
		// An empty extension finds no type and gives null. The fixed locale keeps, for example,
		// "PNG" mapping to image/png on any device language.
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Throws FileNotFoundException when the file that the file:// URL or path names does not exist.
	 */
	public static void checkFileExists(String url) throws FileNotFoundException, IOException {
		// Accepts both file: URLs and plain paths.
		File file = new File(getPathFromUrl(url));
		if (!file.exists()) {
			throw new FileNotFoundException(url);
		}
	}

	/**
	 * The file system path of a file:// URI; a plain path is returned as it is.
	 */
	public static String getPathFromUri(String uri) {
		return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
	}

	public static String getPathFromUrl(String url) {
		return getPathFromUri(url);
	}

	/**
	 * The entries of a directory, each with its name, full path and kind.
	 */
	public JSONArray listDirectory(String path) throws FileNotFoundException, JSONException {
		File[] files = new File(path).listFiles();
		// listFiles answers null for a missing path, a plain file, or an unreadable directory. An
		// empty directory gives an empty array.
		if (files == null) {
			throw new FileNotFoundException(path);
		}
		JSONArray entries = new JSONArray();
		for (File file : files) {
			JSONObject entry = new JSONObject();
			entry.put("name", file.getName());
			entry.put("fullPath", file.getAbsolutePath());
			entry.put("isFile", file.isFile());
			entry.put("isDirectory", file.isDirectory());
			entries.put(entry);
		}
		return entries;
	}

	public JSONArray getFileList(String path) throws FileNotFoundException, JSONException {
		return listDirectory(path);
	}

	/**
	 * The whole content of a file, decoded with the given encoding.
	 */
	public String readFile(String path, String encoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(path)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		// The whole file is held in memory. An unknown encoding name throws
		// UnsupportedEncodingException, which is an IOException.
		return out.toString(encoding);
	}
}
