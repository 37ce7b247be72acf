/*
 * A singleton over the SharedPreferences file "MxpExtension" that reads, writes and removes string
 * values. Each change is committed synchronously and returns whether the commit succeeded. The
 * enums supply key names for callers.
 */
package com.solvador.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
	private static PrefManager instance;
	
	private Context appContext;
	
	private static final String PREF_NAME = "MxpExtension";
	
	public enum PatchKey{appVersion, currentPatchVersion, tempAppVersion, appBuildtime}
	
	public enum SecurityKey{deviceKey}
	
	public enum WebViewGPUCache{deleteGPUCache}
	
	public static PrefManager getInstance(Context context) {
		synchronized(PrefManager.class) {
			if (instance == null) {
				// Only the application context is kept, so the static instance does not hold on to
				// the Activity or Service that first called it.
				instance = new PrefManager(context.getApplicationContext());
			}
			return instance;
		}
	}
	
	private PrefManager(Context context) {
		appContext = context.getApplicationContext();
	}
	
	private SharedPreferences.Editor getEditor() {
		return getPreferences(0).edit();
	}
	
	private SharedPreferences getPreferences(int mode) {
		// Opens the file in mode 0, which is MODE_PRIVATE.
		return appContext.getSharedPreferences(PREF_NAME, 0);		
	}
	
	public final String getString2(String key) {
		SharedPreferences prefs = getPreferences(0);
		// Returns null when the key has never been stored or was removed.
		return prefs.getString(key, null);
	}
	
	public final boolean putString(String key, String value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(key, value);
		return editor.commit();
	}
	
	public final boolean remove(String key) {
		SharedPreferences.Editor editor = getEditor();
		editor.remove(key);
		return editor.commit();
	}
}
