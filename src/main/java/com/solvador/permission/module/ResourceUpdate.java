/*
 * Adds a storage switch in front of the parent resource-update plugin. execute lets
 * retrievePatchList through unconditionally; for every other action it delegates to the parent
 * when MxpBaseProperties.storageEnable is true, and rejects with a permission error when it is
 * false. requestPermission and onRequestPermissionsResult handle a runtime-permission round trip
 * under code 119916 through the activity field inherited from the parent class. Granted answers
 * replay the saved action through the parent, and denied ones send the permission error.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mpatch 모듈 확장
 *
 */
public class ResourceUpdate extends com.solvador.command.resourceUpdate.ResourceUpdate {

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
        // activity is the field inherited from the parent class; the call is registered on it
        // before the request so the answer can return here with its action and args.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        // Code 119916 is the value onRequestPermissionsResult checks before replaying.
        activity.requestPermissions(pluginPermission.getPermissions(), 119916);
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

        // retrievePatchList is exempt from the storage switch and always goes to the parent.
        if (action.equals("retrievePatchList")) {
                result = super.execute(action, args, callbackContext);
        } else {
            // With storage disabled, the action is rejected and execute returns true after the
            // error has been sent.
            if (MxpBaseProperties.storageEnable) {
                // Both branches delegate identically, so with storage enabled the
                // permission-target state does not change the outcome.
                if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
                    result = super.execute(action, args, callbackContext);
                } else {
                    result = super.execute(action, args, callbackContext);
                }
            } else {
                result = rejectWithError(callbackContext);
            }
        }

        return result;
    }

    /**
     * <pre>
     * 에러 리턴
     *
     * @param callbackContext
     * @return
     */
    private static boolean rejectWithError(CallbackContext callbackContext) {
        // Fills {code, message}. On failure it reports the exception and still sends the object
        // as-is through callbackContext.error, then returns true.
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
        // Other request codes skip local handling and only reach the parent below.
        if (requestCode == 119916) {
            // Each entry in grantResults is handled on its own: a granted entry runs the saved
            // action through the parent, and a denied one sends the permission error.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    try {
                        super.execute(action, args, callbackContext);
                    } catch (JSONException e) {
                        // A JSON failure during the replay is turned into the same permission
                        // error result.
                        rejectWithError(callbackContext);
                    }
                } else {
                    rejectWithError(callbackContext);
                }
            }
        }
        // The parent receives every permission result after the local handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }
}
