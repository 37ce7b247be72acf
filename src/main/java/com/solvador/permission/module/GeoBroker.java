/*
 * Gates the parent location plugin's actions, except addWatch, behind the LOCATION runtime
 * permission. execute uses the "geolocation" module's requestUserPermission setting and the
 * current grant state to run the parent action, send a permission error, or ask the user. When
 * asking, it registers the pending call on the hosting MxpActivity, requests under code 119907 and
 * keeps the JavaScript callback open. onRequestPermissionsResult then replays the call through the
 * parent when all permissions were granted, or reports the error through the parent's sendError.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.permission.PermissionError;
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
 * 위치 모듈 확장
 *
 */
public class GeoBroker extends com.solvador.plugins.GeoBroker {

    /**
     * Hosting activity cached by initialize; it is null until then, and execute and
     * requestPermission depend on it.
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
     * @param action
     * @param rawArgs
     * @param callbackContext
     * @return
     */
    private boolean requestPermission(String action, JSONArray rawArgs, CallbackContext callbackContext) {
        // Saves this plugin and the call on the activity so the permission answer returns here
        // with the original action and arguments.
        activity.setRequestPermissionsResult(this, action, rawArgs, callbackContext);
        // Asks for the LOCATION permissions under code 119907, the same value tested in
        // onRequestPermissionsResult.
        activity.requestPermissions(PluginPermission.LOCATION.getPermissions(), 119907);
        // NO_RESULT with keepCallback true leaves the JavaScript callback pending until the replay
        // or the error result arrives.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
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
        // addWatch skips the permission gate and the configuration lookup entirely, and goes to
        // the parent as is.
        if (action.equals("addWatch")) {
            return super.execute(action, args, callbackContext);
        }

        boolean result = false;
        // Non-target devices run the action through the parent with no check or prompt.
        if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
            PermissionChecker permissionChecker = PermissionChecker.getInstance();
            boolean pluginPermitted = permissionChecker.hasPluginPermission(activity, PluginPermission.LOCATION);

            com.solvador.configuration.Configuration2 configurationProvider = ConfigurationProvider.getInstance(activity);
            // An empty value becomes "falseSelected", which follows the default policy: run when
            // granted, prompt when not.
            String requestUserPermission =  configurationProvider.getModuleProperty("geolocation", "requestUserPermission").trim();
            if(requestUserPermission == null || requestUserPermission.equals("")){
                requestUserPermission = "falseSelected";
            }

            // "always" re-prompts even with permission held; "none" rejects without a prompt when
            // permission is missing.
            if (pluginPermitted) {
                if(requestUserPermission.equals("always")){
                    result = requestPermission(action, args, callbackContext);
                } else {
                    result = super.execute(action, args, callbackContext);
                }
            } else {
                if(requestUserPermission.equals("none")){
                    // The error object is built inline; a JSONException from put propagates out of
                    // execute. The result is sent without setting keepCallback, and execute
                    // returns false.
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("code", PermissionError.error.getCode());
                    errorObject.put("message", PermissionError.error.getMessage());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorObject));
                    result = false;
                } else {
                    result = requestPermission(action, args, callbackContext);
                }
            }
        } else {
            result = super.execute(action, args, callbackContext);
        }

        return result;
    }

    /**
     * <pre>
     * 에러 리턴
     *
     * @return
     * @throws JSONException
     */
    private static PluginResult buildErrorResult() throws JSONException {
        // Builds an ERROR result carrying {code, message} and lets any JSONException reach the
        // caller. It does not set keepCallback.
        JSONObject errorObject = new JSONObject();
        errorObject.put("code", PermissionError.error.getCode());
        errorObject.put("message", PermissionError.error.getMessage());
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorObject);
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
     * @param rawArgs
     * @param callbackContext
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray rawArgs, CallbackContext callbackContext) {
        // Only this plugin's request code triggers a replay or an error; every result still
        // reaches the parent.
        if (requestCode == 119907) {
            boolean permssionSuccess = false;
            // The answer counts as granted only if every entry is PERMISSION_GRANTED; the first
            // denial breaks out, and an empty array stays false.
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
                    // Calls the parent directly so the replay does not pass through this class's
                    // gate again.
                    super.execute(action, rawArgs, callbackContext);
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    // A JSON failure in the replay closes the callback with JSON_EXCEPTION and the
                    // text "UNKNOWN ERROR".
                    PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            } else {
                // Denial is reported through the parent's sendError with the shared permission
                // error code and message.
                super.sendError(
                        PermissionError.error.getCode(),
                        PermissionError.error.getMessage(),
                        callbackContext);
            }
        }
        // The parent receives the result after the local handling, for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, rawArgs, callbackContext);
    }
}
