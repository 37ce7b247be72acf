/*
 * Puts a storage switch in front of the parent file plugin and handles the runtime-permission
 * answer for request code 119909. execute rejects every action with a permission error when
 * MxpBaseProperties.storageEnable is false, and otherwise delegates to the parent.
 * requestPermission registers the pending call with the hosting MxpActivity, starts the request
 * and holds the JavaScript callback open. onRequestPermissionsResult replays the saved action
 * through the parent when all permissions were granted, and sends the permission error otherwise.
 * initialize must run first to set the cached activity.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일 모듈 확장
 *
 */
public class FileUtils extends com.solvador.command.file.FileUtils {

    /**
     * Hosting activity, assigned in initialize; requestPermission and the runtime-target check
     * read it.
     */
    private MxpActivity activity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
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
    private boolean requestPermission(PluginPermission pluginPermission, String action, JSONArray args,
            CallbackContext callbackContext) {
        // Registration comes before the request so the activity can hand this action, args and
        // callback back to onRequestPermissionsResult.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        // Code 119909 is the value onRequestPermissionsResult checks to recognize this plugin's
        // request.
        activity.requestPermissions(pluginPermission.getPermissions(), 119909);
        // A NO_RESULT with keepCallback true tells Cordova the answer is still pending, so the
        // JavaScript callback stays open until the replay or the error is sent.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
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
        // With storage disabled, every action is rejected before reaching the parent, and false is
        // returned even though an error result was already sent.
        if(!MxpBaseProperties.storageEnable){
            sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            return false;
        }

        boolean result = false;
        // Both branches delegate identically, so past the storage switch the action goes to the
        // parent whatever the permission-target state.
        if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
            result = super.execute(action, args, callbackContext);
        } else {
            result = super.execute(action, args, callbackContext);
        }

        return result;
    }

    /**
     * <pre>
     * 에러 리턴
     *
     * @param code
     * @param message
     * @param callbackContext
     */
    private static void sendPermissionError(int code, String message, CallbackContext callbackContext) {
        // Sends an ERROR result holding {code, message} with keepCallback false, closing any
        // callback that requestPermission kept open.
        JSONObject jsonObj = new JSONObject();
        PluginResult result = null;
        String resultString = null;
        try {
            jsonObj.put("code", code);
            jsonObj.put("message", message);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            // Fallback text, built only when the JSON object could not be filled; nulling jsonObj
            // selects the string branch below.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args,
            CallbackContext callbackContext) {
        // Only results for code 119909 are evaluated here; all results still reach the parent at
        // the end.
        if (requestCode == 119909) {
            boolean permssionSuccess = false;
            // All entries must be granted. For example, {GRANTED, DENIED} stops at the second
            // entry with false, and an empty array stays false.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    permssionSuccess = true;
                } else {
                    permssionSuccess = false;
                    break;
                }
            }
            if (permssionSuccess) {
                try {
                    // Replays the original action through the parent, which skips the storage
                    // switch in this class's execute.
                    super.execute(action, args, callbackContext);
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    // JSON failures end the callback with a JSON_EXCEPTION result rather than
                    // leaving it open.
                    PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            } else {
                sendPermissionError(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        // Forwarded unconditionally so the parent can handle its own request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }
}
