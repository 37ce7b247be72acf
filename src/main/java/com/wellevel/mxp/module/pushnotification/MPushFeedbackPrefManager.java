/*
 * Stores push-feedback data as string key-value pairs in the "pushdata" SharedPreferences file,
 * reached through one lazily created shared instance. Each call opens the file from the
 * application context. Writes go through commit, so a setter, remover or clear returns only after
 * the write and reports whether it was saved.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvador.util.PrefManager;

import java.util.Map;

public class MPushFeedbackPrefManager{

    /**
     * Shared instance built by the first getInstance call; the Context passed to later calls is
     * ignored.
     */
    private static MPushFeedbackPrefManager _instance;
    Context context;
    public final String PREF_FILE = "pushdata";

    public MPushFeedbackPrefManager(Context mContext) {
        // Keeping the application context rather than the caller's avoids holding an Activity
        // alive for the life of the shared instance.
        this.context = mContext.getApplicationContext();
    }

    public static MPushFeedbackPrefManager getInstance(Context mContext) {
        // The null check and the creation run under one lock, so two threads making the first call
        // at once get the same instance.
        synchronized (PrefManager.class) {
            if(_instance == null) {
                _instance = new MPushFeedbackPrefManager(mContext.getApplicationContext());
            }
            return _instance;
        }
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences(Context.MODE_PRIVATE).edit();
    }

    private SharedPreferences getPreferences(int flag) {
        return context.getSharedPreferences(PREF_FILE, flag);
    }

    /*****************************************
     * ATTRIBUTE
     *******************************/
    public String getAttribute(String key) {
        // Returns null when the key has no entry.
        return getPreferences(Context.MODE_PRIVATE).getString(key, null);
    }

    public Map<String, ?> getAll() {
        return getPreferences(Context.MODE_PRIVATE).getAll();
    }

    public int getAttributeCount() {
        // Counts every entry in the file, including non-record keys such as the feedback URL.
        return getPreferences(Context.MODE_PRIVATE).getAll().size();
    }

    public boolean setAttribute(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, value);
        return editor.commit();
    }

    public boolean removeAttribute(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        return editor.commit();
    }

    public boolean clearAll() {
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        return editor.commit();
    }

}
