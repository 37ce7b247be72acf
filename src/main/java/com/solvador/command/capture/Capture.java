/*
 * Handles a capture result. When the returned intent carries no data URI, it sends an error object
 * with code 0 and a fixed message through the plugin helper; otherwise the parent class handles
 * it.
 */
package com.solvador.command.capture;

import android.content.Intent;

import com.solvador.log.LogUtil;
import com.solvador.plugins.PluginHelper;

import org.json.JSONObject;

public class Capture extends com.solvador.plugins.Capture {
    public Capture() {
    }

    @Override
    public final void onCaptureResult(PluginHelper.PluginCallback callback, Intent intent) {
        if (intent.getData() == null) {
            try {
                JSONObject error = new JSONObject();
                error.put("code", 0);
                error.put("message", "Not supported device");
                pluginHelper.sendError(callback, error);
            } catch (Exception e) {
                LogUtil.log("DSFASFD", e);
            }

        } else {
            super.onCaptureResult(callback, intent);
        }
    }
}
