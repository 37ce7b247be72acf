/*
 * Wraps the parent notification plugin with an Android 13+ notification-permission gate. On SDK 33
 * or later, for runtime-permission targets, execute reads the "push" module's
 * requestUserPermission setting together with the PUSH grant state. It then runs the parent
 * action, sends a permission error, or asks the user through the hosting MxpActivity under code
 * 119904. The activity returns the saved call to onRequestPermissionsResult, which replays it
 * through the parent only when every permission was granted. Below SDK 33, every action goes
 * straight to the parent.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.localnotification.BLocalNotification;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi33Permission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification extends BLocalNotification {

    /**
     * Hosting activity, set in initialize; execute and requestPermission dereference it, so
     * initialize must come first.
     */
    private MxpActivity activity3 = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.activity3 = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    private boolean requestPermission(PluginApi33Permission pluginApi33Permission, String action, JSONArray rawArgs, CallbackContext callbackContext) {
        // Registering before requesting lets the activity route the answer, with this action and
        // its args, back to onRequestPermissionsResult.
        activity3.setRequestPermissionsResult(this, action, rawArgs, callbackContext);
        // Uses the API 33 permission list and code 119904, the value onRequestPermissionsResult
        // tests; no interim result is sent.
        activity3.requestPermissions(pluginApi33Permission.getApi33Permissions(), 119904);
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray rawArgs, CallbackContext callbackContext) {
        boolean result = true;

        // Logged on every call, before the SDK check, including calls that go straight to the
        // parent.
        LogUtil.log("MXP", "Request Notification Permission (Android 13), current SDK version : " + Build.VERSION.SDK_INT);
        // The gate applies only from SDK 33 upward; for example, a device on SDK 31 skips the
        // check and runs the parent action directly.
        if (Build.VERSION.SDK_INT >= 33) {
            LogUtil.log("MXP", "show request permission dialog");

            if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity3)) {
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                boolean pluginPermitted = permissionChecker.hasApi33Permission(activity3, PluginApi33Permission.PUSH);

                com.solvador.configuration.Configuration2 configurationProvider = ConfigurationProvider.getInstance(activity3);
                // Only the empty value is defaulted to "falseSelected" here; any value other than
                // "always" or "none" takes the default branches.
                String requestUserPermission = configurationProvider.getModuleProperty("push", "requestUserPermission").trim();
                if (requestUserPermission.equals("")) {
                    requestUserPermission = "falseSelected";
                }

                // Granted with "always" prompts again; granted otherwise runs the parent; not
                // granted with "none" errors and returns false; not granted otherwise prompts and
                // returns true.
                if (pluginPermitted) {
                    if (requestUserPermission.equals("always")) {
                        result = requestPermission(PluginApi33Permission.PUSH, action, rawArgs, callbackContext);
                    } else {
                        result = super.execute(action, rawArgs, callbackContext);
                    }
                } else {
                    if (requestUserPermission.equals("none")) {
                        sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                        result = false;
                    } else {
                        result = requestPermission(PluginApi33Permission.PUSH, action, rawArgs, callbackContext);
                    }
                }
            } else {
                result = super.execute(action, rawArgs, callbackContext);
            }
        } else {
            result = super.execute(action, rawArgs, callbackContext);
        }

        return result;
    }

    private static void sendPermissionError(int code, String message, CallbackContext callbackContext) {
        // Sends an ERROR result with code and message fields and keepCallback false, ending the
        // JavaScript callback.
        JSONObject obj = new JSONObject();
        PluginResult result = null;
        String resultString = null;
        try {
            obj.put("code", code);
            obj.put("message", message);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            // Fallback string, built only if filling the JSON object threw; obj is nulled so the
            // branch below sends the string.
            resultString = "{'code':" + code
                    + ",'message':'" + message.replaceAll("'", "\'")
                    + "'}";
            obj = null;
        }

        if (obj != null) {
            result = new PluginResult(PluginResult.Status.ERROR, obj);
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, resultString);
        }
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray rawArgs, CallbackContext callbackContext) {
        // Only code 119904 is handled locally; every code is still forwarded to the parent
        // afterwards.
        if (requestCode == 119904) {
            boolean permssionSuccess = false;
            // Every entry must be granted, and the first denial breaks out with false. An empty
            // grantResults array also stays false and leads to the error.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    permssionSuccess = true;
                } else {
                    permssionSuccess = false;
                    break;
                }
            }
            if (permssionSuccess) {
                // Replays the saved action through the parent, skipping this class's gate; the
                // parent's execute as called here declares no checked exception, so no try block
                // is needed.
                super.execute(action, rawArgs, callbackContext);
            } else {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, rawArgs, callbackContext);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // The three-argument permission callback is passed to the parent unchanged.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

}
