/*
 * Gates every action of the parent contacts plugin behind the CONTACTS runtime permission. execute
 * combines the current grant state with the "contacts" module's requestUserPermission setting. It
 * then runs the parent action, rejects with a permission error, or asks the user through the
 * hosting MxpActivity under request code 119906. The activity returns the saved action, args and
 * callback to onRequestPermissionsResult, which replays the call through the parent only when
 * every permission was granted. initialize must run before execute, because both use the cached
 * activity.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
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
 * 주소록 모듈 확장
 *
 */
public class ContactManager extends com.solvador.command.contacts.ContactManager {

    /**
     * Hosting activity, set by initialize; it is null before that call, and execute and
     * requestPermission both use it.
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
        // Saves this plugin and the pending call on the activity so the user's answer can be
        // routed back to onRequestPermissionsResult with the original arguments.
        activity.setRequestPermissionsResult(this, action, rawArgs, callbackContext);
        // Requests the CONTACTS permission set with code 119906, the value checked in
        // onRequestPermissionsResult. No interim result is sent here.
        activity.requestPermissions(PluginPermission.CONTACTS.getPermissions(), 119906);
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
        // Unlike the capture plugin, this gate applies to every action name, not a chosen few.
        if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
            PermissionChecker permissionChecker = PermissionChecker.getInstance();
            boolean pluginPermitted = permissionChecker.hasPluginPermission(activity, PluginPermission.CONTACTS);

            com.solvador.configuration.Configuration2 configurationProvider = ConfigurationProvider.getInstance(activity);
            // An empty value becomes "falseSelected", so it follows the default policy: run if
            // granted, prompt if not.
            String requestUserPermission =  configurationProvider.getModuleProperty("contacts", "requestUserPermission").trim();
            if(requestUserPermission == null || requestUserPermission.equals("")){
                requestUserPermission = "falseSelected";
            }

            // "always" prompts even when already granted; "none" rejects without prompting when
            // not granted.
            if (pluginPermitted) {
                if(requestUserPermission.equals("always")){
                    result = requestPermission(action, args, callbackContext);
                } else {
                    result = super.execute(action, args, callbackContext);
                }
            } else {
                if(requestUserPermission.equals("none")){
                    // rejectWithError returns true, so execute still reports the action as handled
                    // after sending the error.
                    result = rejectWithError(callbackContext);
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
        // Results carrying any other request code skip this block and go only to the parent.
        if (requestCode == 119906) {
            try {
                boolean permssionSuccess = false;
                // Every grant must be PERMISSION_GRANTED; one denial, or an empty grantResults
                // array, leaves the flag false and leads to rejection.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        permssionSuccess = true;
                    } else {
                        permssionSuccess = false;
                        break;
                    }
                }
                if (permssionSuccess) {
                    // Replays the saved action through the parent directly, bypassing this class's
                    // permission gate.
                    super.execute(action, rawArgs, callbackContext);
                } else {
                    rejectWithError(callbackContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The parent always sees the permission result after the local handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, rawArgs, callbackContext);
    }

    /**
     * <pre>
     * 권한 에러 리턴
     *
     * @param callbackContext
     * @return
     */
    private static boolean rejectWithError(CallbackContext callbackContext) {
        // Builds a {code, message} object. If filling it throws, the failure is reported and the
        // object is still sent as-is through callbackContext.error. Returning true lets execute
        // pass the result straight back.
        JSONObject result = new JSONObject();
        try {
            result.put("code", PermissionError.error.getCode());
            result.put("message", PermissionError.error.getMessage());
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }

        callbackContext.error(result);
        return true;
    }

}
