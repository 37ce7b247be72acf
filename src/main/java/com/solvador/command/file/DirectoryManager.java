/*
 * Parses `cdvfile` URIs into a root name, a path and a directory flag, and offers static helpers
 * for external storage. The helpers check mount state, test whether a file exists, report free
 * space in KB and pick a cache directory. Instances come from `fromUri` or `fromString`; the
 * public no-argument constructor leaves every field unset.
 */
package com.solvador.command.file;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;

@Deprecated
public class DirectoryManager {
	private static final String TAG = "DirectoryManager";

	/**
	 * The only scheme `fromUri` accepts; any other scheme gives null.
	 */
	private static String SCHEME = "cdvfile";

	public Uri uri;
	public String rootName;
	public String path;
	public boolean isDirectory;

	public DirectoryManager() {
	}

	private static boolean existsOnExternalStorage(String path) {
		boolean ret = false;
		// An unmounted storage or an empty path yields false without touching the filesystem.
		if (isExternalStorageMounted() && !path.equals("")) {
			String pathname = Environment.getExternalStorageDirectory().toString();
			ret = resolveFile(pathname, path).exists();
		}

		return ret;
	}

	/**
	 * Returns -1 when storage is not mounted and 0 when `StatFs` fails. Otherwise it returns bytes
	 * free / 1024, e.g. 4096-byte blocks × 1000 available = 4000 KB.
	 */
	private static long getAvailableSpaceKb() {
		long s = -1;
		if (isExternalStorageMounted()) {
			try {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				s = (blockSize * availableBlocks) / 1024;
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
				s = 0;
			}
		}

		return s;
	}

	private static boolean isExternalStorageMounted() {
		boolean ret = false;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED))
			ret = true;

		return ret;
	}

	private static File resolveFile(String rootPath, String path) {
		// A path already under the root is used as-is; otherwise they are joined, e.g. "/sdcard"
		// and "a.txt" → "/sdcard/a.txt".
		if (path.startsWith(rootPath))
			return new File(path);
		else
			return new File(rootPath + "/" + path);
	}

	/**
	 * Uses the app-specific folder on external storage when mounted, else the internal cache dir,
	 * creating it if missing; the result of `mkdirs` is not checked.
	 */
	private static String getCachePath(Context context) {
		File file;
		if (isExternalStorageMounted()) {
			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache/");
		} else {
			file = context.getCacheDir();
		}

		if(!file.exists())
			file.mkdirs();

		return file.getAbsolutePath();
	}

	private DirectoryManager(Uri uri, String rootName, String path,
			boolean isDirectory) {
		this.uri = uri;
		this.rootName = rootName;
		this.path = path;
		this.isDirectory = isDirectory;
	}

	public static DirectoryManager fromUri(Uri uri) {
		DirectoryManager ret = null;
		if (SCHEME.equals(uri.getScheme())) {
			String c = uri.getPath();
			// For path "/persistent/docs/", the root is "persistent" and the path "/docs/" with
			// `isDirectory` true. "/persistent" has no second slash and yields null.
			int divIndex = 0;
			if (c.length() > 0
					&& (divIndex = c.indexOf('/', 1)) >= 0) {

				String root = c.substring(1, divIndex);

				String path = c.substring(divIndex);

				// The path starts at the slash, so it is never empty and `charAt` stays in range.
				boolean isDirectory = path.charAt(path.length() - 1) == '/';

				ret = new DirectoryManager(uri, root, path, isDirectory);
			}
		}

		return ret;
	}

	public static DirectoryManager fromString(String uriString) {
		return fromUri(Uri.parse(uriString));
	}

	@Override
	public String toString() {
		return this.uri.toString();
	}
	
}
