/*
 * Wraps the HTTP bridge so that file transfers depend on the global storageEnable flag. A call
 * counts as a transfer when the last argument is a JSON object with a "downLoadFilePath" or
 * "upLoadFiles" key. Transfers run through the parent when storage is enabled and otherwise get a
 * permission error while execute still returns true. Non-transfer calls pass straight to the
 * parent. Results for request code 119917 replay the stored call once per granted entry.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BHttpManager extends com.wellevel.mxp.module.comm.bridge.BHttpManager {

    /**
     * Reads args.length() - 1, so an empty array (index -1) or a non-object last element throws
     * JSONException; that is reported and treated as not a transfer.
     */
    private static boolean getReqUniqueId(JSONArray args) {
        JSONObject obj = null;
        boolean isDownoldOrUpload = false;
        try {
            obj = args.getJSONObject(args.length() - 1);
            if(obj.has("downLoadFilePath") || obj.has("upLoadFiles")) {
                isDownoldOrUpload = true;
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            return false;
        }
        LogUtil.log("BHttpManager", "isDownloadOrUpload() : isDownoldOrUpload=" + isDownoldOrUpload);
        return isDownoldOrUpload;

    }

    /**
     * Unlike the other helpers, this one also sends NO_RESULT with keepCallback true, which keeps
     * the JS callback open until the permission answer arrives.
     */
    private boolean requestPermission(PluginPermission p, String action, JSONArray args, CallbackContext callbackContext){
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(p.getPermissions(), 119917);
        PluginResult progressResult = new PluginResult(PluginResult.Status.NO_RESULT);
        progressResult.setKeepCallback(true);
        callbackContext.sendPluginResult(progressResult);
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(getReqUniqueId(args)) {
        	LogUtil.log("BHttpManager", "MxpBaseProperties.storageEnable=" + MxpBaseProperties.storageEnable );
            if(MxpBaseProperties.storageEnable) {
                // Once storage is enabled, runtime-permission targets and other devices take the
                // same route to the parent.
                if(PermissionChecker.getInstance().isRuntimePermissionTarget(activity)){
                    return super.execute(action, args, callbackContext);
                }else {
                    return super.execute(action, args, callbackContext);
                }


            }else {
                sendPermissionError(callbackContext);
                // Returns true because the outcome has already been delivered as an error on the
                // callback.
                return true;
            }

        }else {
            return super.execute(action, args, callbackContext);
        }

    }

    /**
     * If a put fails, the exception is reported and the possibly incomplete object is still sent
     * through callbackContext.error.
     */
    private static boolean sendPermissionError(CallbackContext callbackContext) {
        // Create an error object
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("code", PermissionError.error.getCode());
            errorObject.put("message", PermissionError.error.getMessage());
        } catch (JSONException jsonEx) {
            MXPReportHandler.getInstance().reportThrowable(jsonEx);
            jsonEx.printStackTrace();
        }
        callbackContext.error(errorObject);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext){

        if(requestCode == 119917){
            // Each grant entry is handled on its own: for {GRANTED, DENIED}, the parent runs once
            // and one permission error is sent.
            for(int i = 0; i<grantResults.length; i++){
                try {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                        super.execute(action, args, callbackContext);
                    }else{
                        sendPermissionError(callbackContext);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // Always forwarded to the parent after the branch above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);

    }

}
