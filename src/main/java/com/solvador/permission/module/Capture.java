/*
 * Gates the parent capture plugin's image and video actions behind an Android runtime permission
 * check before they run. execute reads the "capture" module's requestUserPermission setting and,
 * with the current grant state, either runs the parent action, sends a permission error, or asks
 * the user through the hosting MxpActivity. When it asks, the activity keeps the action, arguments
 * and callback and later hands them to onRequestPermissionsResult. That method replays the saved
 * call through the parent if every permission was granted, and sends the error otherwise.
 * initialize must run first, because every path dereferences the cached activity.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.permission.PluginPermission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카메라 모듈 확장
 *
 */
public class Capture extends com.solvador.command.capture.Capture {

    /**
     * Hosting activity, cached by initialize; it stays null until then, and execute and both
     * requestPermission overloads dereference it.
     */
    private MxpActivity activity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast assumes the Cordova host activity is an MxpActivity; any other activity type
        // throws ClassCastException here, before the parent is initialized.
        this.activity = (MxpActivity) cordova.getActivity();
        super.initialize(cordova, webView);
    }

    /**
     * <pre>
     * 런타임 권한 요청
     *
     * @param pluginPermission
     * @param action
     * @param args
     * @param callbackContext
     * @return
     */
    private boolean requestPermission(PluginPermission pluginPermission, String action, JSONArray args, CallbackContext callbackContext) {
        // Registering this plugin with the pending action, args and callback before prompting lets
        // the activity pass them back to onRequestPermissionsResult once the user answers, so the
        // original call can be replayed.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        // Request code 119913 must equal the value onRequestPermissionsResult compares against; if
        // only one side changes, the answer is passed to the parent but never replayed here. No
        // interim result is sent, so the callback waits for the replay or the error.
        activity.requestPermissions(pluginPermission.getPermissions(), 119913);
        return true;
    }

    /**
     * <pre>
     * API 19 런타임 권한 요청
     *
     * @param pluginApi19Permission
     * @param action
     * @param args
     * @param callbackContext
     * @return
     */
    private boolean requestPermission(PluginApi19Permission pluginApi19Permission, String action, JSONArray args, CallbackContext callbackContext) {
        // Same flow as the overload above, but the permission list comes from getApi19Permissions;
        // execute calls only this overload, always with CAPTURE.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(pluginApi19Permission.getApi19Permissions(), 119913);
        return true;
    }

    /**
     * <pre>
     * 플러그인 명령 실행
     *
     * @param action
     * @param args
     * @param callbackContext
     * @return
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        // Only captureImage and captureVideo are gated; captureAudio and every other action go to
        // the parent unchanged.
        if (action.equals("captureImage") || action.equals("captureVideo")) {
            // When the device or app is not a runtime-permission target, no check or prompt
            // happens and the parent runs the action directly.
            if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                boolean pluginPermitted = permissionChecker.hasApi19Permission(activity, PluginApi19Permission.CAPTURE);

                com.solvador.configuration.Configuration2 configurationProvider = ConfigurationProvider.getInstance(activity);
                // The setting selects the policy: "always" re-prompts even when granted, "none"
                // never prompts, and any other value runs when granted and prompts when not.
                String requestUserPermission =  configurationProvider.getModuleProperty("capture", "requestUserPermission").trim();

                // An empty setting becomes "falseSelected", which matches neither "always" nor
                // "none" and so takes the default branches below.
                if(requestUserPermission == null || requestUserPermission.equals("")){
                    requestUserPermission = "falseSelected";
                }

                // Decision example: granted with "always" prompts again; granted with
                // "falseSelected" runs the parent; not granted with "none" sends the error and
                // returns false; not granted otherwise prompts and returns true.
                if (pluginPermitted) {
                    if(requestUserPermission.equals("always")){
                        result = requestPermission(PluginApi19Permission.CAPTURE, action, args, callbackContext);
                    } else {
                        result = super.execute(action, args, callbackContext);
                    }
                } else {
                    if(requestUserPermission.equals("none")){
                        sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                    } else {
                        result = requestPermission(PluginApi19Permission.CAPTURE, action, args, callbackContext);
                    }
                }
            } else {
                result = super.execute(action, args, callbackContext);
            }
        } else if (action.equals("captureAudio")) {
            // Both branches delegate identically, so captureAudio reaches the parent whatever the
            // permission state.
            if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
                result = super.execute(action, args, callbackContext);
            } else {
                result = super.execute(action, args, callbackContext);
            }
        } else {
            result = super.execute(action, args, callbackContext);
        }
        return result;
    }

    /**
     * <pre>
     * 권한 요청에 대한 결과 값
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param action
     * @param args
     * @param callbackContext
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext) {
        // Only this plugin's request code is handled here; other codes go only to the parent call
        // at the end.
        if (requestCode == 119913) {
            boolean permissionSuccess = false;
            // Success requires every entry to be granted, and the first denial stops the scan. For
            // example, {GRANTED, DENIED} gives false, {GRANTED, GRANTED} gives true, and an empty
            // array leaves the initial false.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    permissionSuccess = true;
                } else {
                    permissionSuccess = false;
                    break;
                }
            }
            if (permissionSuccess) {
                try {
                    // Replays the saved action through the parent, skipping this class's gate so
                    // the prompt is not triggered again.
                    super.execute(action, args, callbackContext);
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    // A JSON failure during the replay becomes a JSON_EXCEPTION result, and
                    // keepCallback false closes the callback.
                    PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            } else {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        // The parent receives every permission result, whether or not the code matched above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }

    /**
     * <pre>
     * 권한 에러 리턴
     *
     * @param code
     * @param message
     * @param callbackContext
     */
    private static void sendPermissionError(int code, String message, CallbackContext callbackContext) {
        // Builds an ERROR result with code and message fields and sends it with keepCallback
        // false, which ends the JavaScript callback.
        JSONObject jsonObj = new JSONObject();
        PluginResult result = null;
        String resultString = null;
        try {
            jsonObj.put("code", code);
            jsonObj.put("message", message);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            // Used only if filling the JSON object threw; jsonObj is nulled so the branch below
            // sends this text instead of the object.
            resultString = "{'code':" + code
                    + ",'message':'" + message.replaceAll("'", "\'")
                    + "'}";
            jsonObj = null;
        }

        if (jsonObj != null) {
            result = new PluginResult(PluginResult.Status.ERROR, jsonObj);
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, resultString);
        }
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }
}
