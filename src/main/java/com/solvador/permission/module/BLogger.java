/*
 * Wraps the logger bridge so that, on runtime-permission targets with transaction or file logging
 * switched on, log calls run only when the global storageEnable flag is set. If the flag is not
 * set, a permission error is sent and execute returns true. Every other case passes straight to
 * the parent. Permission results for code 119912 replay the stored call once per granted entry.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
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

public class BLogger extends com.solvador.log.bridge.BLogger{
	/**
	 * Assigned in initialize; the request helper dereferences it.
	 */
	private MxpActivity activity = null;
	/**
	 * setting activty object and webview object to this class
	 * 
	 * @param cordova
	 *            activty object
	 * @param webView
	 *            webview object
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Requires the host activity to be an MxpActivity, otherwise the cast throws.
		activity = (MxpActivity)cordova.getActivity();
		super.initialize(cordova, webView);
	}

	private boolean requestPermission(PluginPermission pluginPermiasion, String action, JSONArray args,
			CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermiasion.getPermissions(), 119912);
        return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
			if (MxpBaseProperties.TransactionLogUse || MxpBaseProperties.FileLogUse) {
				// check permission on transcation log or file log
				if (MxpBaseProperties.storageEnable) {
					return super.execute(action, args, callbackContext);
				} else {
					// sendPermissionError returns true, so execute reports the action as handled,
					// with the error already delivered.
					return sendPermissionError(callbackContext);
				}
			} else {
				return super.execute(action, args, callbackContext);
			}
		} else {
			return super.execute(action, args, callbackContext);
		}
	}

	/**
	 * Reports a failed put and still sends whatever the error object holds through
	 * callbackContext.error.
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
		// A JSONException from a replay leaves the loop and is dropped here; the parent handler
		// below still runs.
		try{
			if(requestCode == 119912){ 
				for(int i = 0; i<grantResults.length; i++){
					// Handled per entry: a two-entry result with one denial both runs the call and
					// sends an error.
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						super.execute(action, args, callbackContext);
					}else{
						sendPermissionError(callbackContext);
					}
				}

			}
		}catch (JSONException e) {
			
		}
		// Reached for every request code, after the try block.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}
}
