/*
 * Puts a storage-permission gate in front of the inherited OkHttp bridge call, applied only when
 * the request looks like a file download or upload. execute reads configuration flags and the
 * current permission state, then forwards to super.execute, answers with an error, or asks the OS
 * for permission. A permission request parks the call on the activity and keeps the JavaScript
 * callback open. onRequestPermissionsResult later resumes the stored call or reports the error,
 * matched by request code 119917.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subclass keeps the parent's class name and replaces only its execute and permission-result
 * handling.
 */
public class BOkHttpManager extends com.wellevel.mxp.module.comm.bridge.BOkHttpManager {

    /*
        using Runtime Permission..
     */
    private boolean requestStoragePermission(PluginPermission pluginPermission, String action, JSONArray args, CallbackContext callbackContext) {
        // The pending call is registered before the OS prompt, so that the result callback gets
        // the same action, args and callbackContext back. The code 119917 must match the case in
        // onRequestPermissionsResult.
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(pluginPermission.getPermissions(), 119917);

        // NO_RESULT with keepCallback leaves the JavaScript callback open until the permission
        // result either forwards the call or sends the error.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * CHECK if it is file download/upload..
     */
    private static boolean isDownloadOrUpload(JSONArray args) {
        boolean isDownoldOrUpload = false;
        try {
            // Only the last element of args is checked. If args is empty (index -1) or the last
            // element is not an object, JSONException is reported and the method returns false, so
            // the call goes straight to the parent.
            JSONObject object = args.getJSONObject(args.length() - 1);
            if (object.has("downLoadFilePath") || object.has("upLoadFiles")) {
            /* 다운로드이거나, 업로드 */
                isDownoldOrUpload = true;
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            return false;
        }
        LogUtil.log("BOkHttpManager", "isDownloadOrUpload() : isDownoldOrUpload=" + isDownoldOrUpload);
        return isDownoldOrUpload;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext) {
        switch (requestCode) {
            case 119917:
                // act once on the combined permission results
                boolean granted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    granted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }
                try {
                    if (granted) {
                        super.execute(action, args, callbackContext);
                    } else {
                        sendPermissionError(callbackContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // The parent handler runs for every request code, including 119917 after it has been
        // handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }

    /**
     * Always returns true, so execute can return it directly to mean the action was consumed.
     */
    private static boolean sendPermissionError(CallbackContext callbackContext) {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("code", PermissionError.error.getCode());
            errorObj.put("message", PermissionError.error.getMessage());
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            e.printStackTrace();
        }
        callbackContext.error(errorObj);
        return true;
    }

    /*
        over write execute.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        /* 1. IS DOWNLOAD OR UPLOAD ? */
        if (isDownloadOrUpload(args)) {
        /* 다운로드 , 업로드이다 . */
        /* 2. 스토리지 권한 설정 */
            LogUtil.log("BOkHttpManager", "MxpBaseProperties.storageEnable=" + MxpBaseProperties.storageEnable);

            // IS ENABLED ?
            if (!MxpBaseProperties.storageEnable) {
                // error ;)
                sendPermissionError(callbackContext);
                // Returning true marks the action as handled even though only an error was sent.
                return true;
            }

        /* IS SUPPPORTED OS ? */
            if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
            /* SUPPORTED OS */
                // 3. GRANT PERMISSION?
                if (PermissionChecker.getInstance().hasPluginPermission(activity, PluginPermission.STORAGE)) {
            /* 3-1. PERMISSON GRANTED                 */
                    if (MxpBaseProperties.storageRequestUserPermission.equals("always")) {
                    /* REQUEST GRANT PERMISSION - OS ACTION */
                        return requestStoragePermission(PluginPermission.STORAGE, action, args, callbackContext);
                    } else {
                    /* 3-1-2. SKIP REQUEST? */
                        return super.execute(action, args, callbackContext);
                    }
                } else {
            /* 3-2. NOT GRANT PERMISSION              */
                    if (MxpBaseProperties.storageRequestUserPermission.equals("none")) {
                    /* NOT PROVIDE USER GRANT PERMISSION - OS ACTION */
                        return sendPermissionError(callbackContext);
                    } else {
                    /* REQUEST GRANT PERMISSION - OS ACTION*/
                        return requestStoragePermission(PluginPermission.STORAGE, action, args, callbackContext);
                    }
                }
            } else {
            /* UNSUPPORTED OS */
                    /* SKIP REQUEST & NORMAL FUNCTION */
                return super.execute(action, args, callbackContext);
            }
        } else {
            /* 다운로드 , 업로드 아니다 . */
            return super.execute(action, args, callbackContext);
        }
    }
}
