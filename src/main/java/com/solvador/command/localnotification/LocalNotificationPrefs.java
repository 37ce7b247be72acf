/*
 * Keeps string values by key in the private "localNotificationData" shared-preferences file,
 * behind one process-wide instance that holds the application context. Every public read and write
 * is synchronized on that instance, and each write commits synchronously and returns whether it
 * was persisted.
 */
package com.solvador.command.localnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvador.util.PrefManager;

import java.util.Map;

public final class LocalNotificationPrefs {
	private static LocalNotificationPrefs instance;
	private String lastValue;
	private Context appContext;
	
	/**
	 * Built once from the application context; later calls return the same object and ignore their
	 * argument.
	 */
	public static LocalNotificationPrefs getInstance(Context context) {
		synchronized (PrefManager.class) {
			if (instance == null) {
				instance = new LocalNotificationPrefs(context.getApplicationContext());
			}
		}
		
		return instance;
	}
	
	private LocalNotificationPrefs(Context context) {
		this.appContext = context.getApplicationContext();		
	}
	
	private synchronized SharedPreferences.Editor getEditor() {
		return getPreferences(Context.MODE_PRIVATE).edit();
	}
	
	private SharedPreferences getPreferences(int mode) {
		return appContext.getSharedPreferences("localNotificationData", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null when the key has never been stored or was removed.
	 */
	public synchronized final String getValue(String key) {
		return getPreferences(Context.MODE_PRIVATE).getString(key, null);
	}
	
	public synchronized final Map<String, ?> getAll2() {
		return getPreferences(Context.MODE_PRIVATE).getAll();
	}
	
	private synchronized int count() {
		return getPreferences(Context.MODE_PRIVATE).getAll().size();
	}
	
	/**
	 * Storing under an existing key replaces its value; false means the commit did not persist.
	 */
	public synchronized final boolean putValue(String key, String value) {
		SharedPreferences.Editor editor = getEditor();
		editor.putString(key, value);

		return editor.commit();
	}
	
	public synchronized final boolean remove(String key) {
		SharedPreferences.Editor editor = getEditor();
		editor.remove(key);
		
		return editor.commit();
	}
	
    private synchronized boolean clear() {
    	SharedPreferences.Editor editor = getEditor();
    	editor.clear();

    	return editor.commit();
    }
    
}
