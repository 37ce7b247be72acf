/*
 * Stores received push payloads as string key-value pairs in the "pushReceiveddata"
 * SharedPreferences file, keyed by push id, through one lazily created shared instance. Each call
 * opens the file from the application context. Writes use commit, so their boolean result tells
 * whether the change reached storage before the call returned.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvador.util.PrefManager;

import java.util.Map;

public class MPushReceivePrefManager{

    /**
     * Created by the first getInstance call; Contexts passed to later calls are ignored.
     */
    private static MPushReceivePrefManager _instance;
    Context context;
    public final String PREF_FILE = "pushReceiveddata";

    public MPushReceivePrefManager(Context mContext) {
        // The application context is kept so the shared instance never holds an Activity alive.
        this.context = mContext.getApplicationContext();
    }

    public static MPushReceivePrefManager getInstance(Context mContext) {
        // Creation happens under one lock, so concurrent first calls share a single instance.
        synchronized (PrefManager.class) {
            if(_instance == null) {
                _instance = new MPushReceivePrefManager(mContext.getApplicationContext());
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
        // Returns null when no payload is stored under the key.
        return getPreferences(Context.MODE_PRIVATE).getString(key, null);
    }

    public Map<String, ?> getAll() {
        return getPreferences(Context.MODE_PRIVATE).getAll();
    }

    public int getAttributeCount() {
        // Counts every stored payload; this file holds no other keys in the shown code.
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
