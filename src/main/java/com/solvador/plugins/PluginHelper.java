/*
 * Hands out request codes and keeps each waiting call under its code until sendResult or sendError
 * answers it and removes it. Codes run from 1 to 1000 and then wrap, so a call still waiting when
 * its code comes round again is replaced in the map. Every method synchronizes on the helper, so
 * plugin and activity-result threads can share it.
 */
package com.solvador.plugins;

import android.util.SparseArray;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the calls of a plugin that wait for another activity's result, each under the request code
 * its activity was started with, and answers them.
 */
public class PluginHelper {

    /** A call that waits for an activity's result. */
    public static final class PluginCallback {
        public final int requestCode;
        public final String action;
        public final JSONObject options;
        final CallbackContext callbackContext;

        PluginCallback(int requestCode, String action, JSONObject options, CallbackContext callbackContext) {
            this.requestCode = requestCode;
            this.action = action;
            this.options = options;
            this.callbackContext = callbackContext;
        }
    }

    private final SparseArray<PluginCallback> waiting = new SparseArray<>();
    private int lastRequestCode;

    public synchronized PluginCallback add(String action, JSONObject options, CallbackContext callbackContext) {
        // lastRequestCode starts at 0, so the first code is 1. After 1000, the next code is 1000 %
        // 1000 + 1, which is 1.
        lastRequestCode = lastRequestCode % 1000 + 1;
        PluginCallback callback = new PluginCallback(lastRequestCode, action, options, callbackContext);
        waiting.put(callback.requestCode, callback);
        return callback;
    }

    public synchronized PluginCallback get(int requestCode) {
        return waiting.get(requestCode);
    }

    public synchronized void sendResult(PluginCallback callback, JSONArray result) {
        // Removing the entry before answering makes later lookups of this code return null, so a
        // repeated result is ignored.
        waiting.remove(callback.requestCode);
        callback.callbackContext.success(result);
    }

    public synchronized void sendError(PluginCallback callback, JSONObject error) {
        waiting.remove(callback.requestCode);
        callback.callbackContext.error(error);
    }
}
