/*
 * Wraps the signature bridge so that every action depends on the global storageEnable flag. When
 * the flag is set, the parent runs, whether or not the device is a runtime-permission target. When
 * it is not set, a permission error is sent and execute returns true. Results for request code
 * 119910 replay the stored call once per granted entry.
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

public class BSignaturePlugin extends com.solvador.command.signature.bridge.BSignaturePlugin{

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (MxpBaseProperties.storageEnable) {
			// Both branches reach the parent, so only storageEnable decides the outcome.
			if(PermissionChecker.getInstance().isRuntimePermissionTarget(activity)){
				return super.execute(action, args, callbackContext);
			}else {
				return super.execute(action, args, callbackContext);
			}
		} else {
			return sendPermissionError(callbackContext);
		}

	}

	/**
	 * Parks the pending call on the inherited activity, then requests the given permission set
	 * under code 119910.
	 */
	private boolean requestPermission(PluginPermission pluginPermiasion, String action, JSONArray args,
			CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermiasion.getPermissions(), 119910);
        return true;
	}

	/**
	 * A failed put is reported, and the error object is sent as built so far; the method returns
	 * true so that execute can pass it on.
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
		try{
			if(requestCode == 119910){ 
				// Each entry triggers either a replay or an error, so multiple entries can answer
				// the callback more than once.
				for(int i = 0; i<grantResults.length; i++){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						super.execute(action, args, callbackContext);
					}else{
						sendPermissionError(callbackContext);
					}
				}

			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// Always forwarded, whatever the request code.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

}
