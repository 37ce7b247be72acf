/*
 * Routes three JavaScript actions to a FullScreenManager bound to the host activity. setFullScreen
 * and setStatusBarHidden each record one static flag and then reapply the window flags.
 * getDarkModeStatus returns "LIGHT", "DARK" or "UNDEFINED" through the callback. initialize has to
 * run before execute, because it creates the manager that the helpers use. A JSONException is
 * reported, logged and sent back as an error message.
 */
package com.solvador.command.layout;

import android.app.Activity;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BMXPLayout extends CordovaPlugin {
    private Activity activity;
    private CallbackContext callbackContext;
    private String pendingAction;
    private FullScreenManager layoutManager = null;
    private MxpActivity mxpActivity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast requires the hosting activity to be an MxpActivity; any other activity throws
        // ClassCastException here.
        mxpActivity = (MxpActivity) cordova.getActivity();
        // The null check keeps the first manager if initialize runs again on this instance.
        if (layoutManager == null) {
            layoutManager = new FullScreenManager(mxpActivity);
        }
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        LogUtil.log("BMXPLayout", "execute call, action : " + action +
                ", data : " + data.toString());

        // The callback is kept in a field so the private helpers can answer this call; the next
        // execute overwrites it.
        this.callbackContext = callbackContext;

        try {
            if (action.equals("setFullScreen")) {
                // A first argument that is missing or cannot be read as a boolean throws here and
                // is handled in the catch below.
                applyFullScreen(data.getBoolean(0));
            } else if (action.equals("setStatusBarHidden")) {
                applyStatusBarHidden(data.getBoolean(0));

            } else if (action.equals("getDarkModeStatus")) {
                // Any other action name matches no branch, so its callback is never answered.
                reportDarkModeStatus();
            }
            return false;
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BMXPLayout", e);
            callbackContext.error(e.getMessage());
            return true;
        }
    }

    private boolean applyFullScreen(boolean isFullScreenValue) {
        // The flag is static and shared by all managers, and applyWindowFlags reads both flags, so
        // the status-bar choice made earlier is kept.
        FullScreenManager.setFullScreen(isFullScreenValue);
        layoutManager.applyWindowFlags();
        callbackContext.success();
        return true;
    }

    private boolean applyStatusBarHidden(boolean isStatusBarHiddenValue) {
        FullScreenManager.setStatusBarHidden(isStatusBarHiddenValue);
        layoutManager.applyWindowFlags();
        callbackContext.success();
        return true;
    }

    private void reportDarkModeStatus() {
        String status = layoutManager.getDarkModeStatus();
        callbackContext.success(status);
    }


}
