/*
 * Gates the location bridge's "getCurrentLocation" and "distanceFrom" actions behind the LOCATION
 * runtime permission; every other action goes straight to the parent. The "lbs" module's
 * "requestUserPermission" property chooses the policy. "always" requests again even when the
 * permission is held, and "none" fails when it is not held. Anything else, including an empty
 * value, runs when the permission is held and requests it otherwise. Requests use code 119908, and
 * onRequestPermissionsResult replays the stored call only if every entry is granted.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginPermission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLbs extends com.wellevel.mxp.module.lbs.bridge.BLbs {

	/**
	 * Stores the pending call on the activity, then asks for LOCATION under code 119908; returning
	 * true leaves the answer to the permission callback.
	 */
	private boolean requestLocationPermission(String action, JSONArray args, CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args,callbackContext);
		activity.requestPermissions(PluginPermission.LOCATION.getPermissions(), 119908);
		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		// Only these two actions read the device position, so only they are gated.
		if (action.equals("getCurrentLocation") || action.equals("distanceFrom")) {
			if(PermissionChecker.getInstance().isRuntimePermissionTarget(activity)){
				boolean hasPluginPermission = PermissionChecker.getInstance().hasPluginPermission(activity, PluginPermission.LOCATION);
				// Trimmed config value; an empty string becomes "falseSelected" and so matches
				// neither "always" nor "none".
				String requestUserPermission = ConfigurationProvider.getInstance(activity).getModuleProperty("lbs", "requestUserPermission").trim();
				if (requestUserPermission == null || requestUserPermission.equals("")) {
					requestUserPermission = "falseSelected";
				}
				if (hasPluginPermission) {
					if (requestUserPermission.equals("always")) {
						return requestLocationPermission(action, args, callbackContext);
					} else {
						return super.execute(action, args, callbackContext);
					}
				} else {
					if (requestUserPermission.equals("none")) {
						sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
						// The error has already closed the callback; false tells the caller the
						// action did not run.
						return false;
					} else {
						return requestLocationPermission(action, args, callbackContext);
					}
				}


			}else{
                	return super.execute(action, args, callbackContext);
			}


		} else {
			return super.execute(action, args, callbackContext);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults, String action, JSONArray args, CallbackContext callbackContext){
		// True only when every entry is granted; an empty array or any denial, as in {GRANTED,
		// DENIED}, leaves false.
		boolean permission_granted = false;
		if(requestCode == 119908){ 
			
			for(int i= 0 ; i < grantResults.length; i++){
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
					permission_granted= false;
					break;
				}else{
					permission_granted= true;
				}
			}

			if(permission_granted){
				// This execute declares no checked exception, so the replay needs no try block,
				// unlike the other plugins.
				super.execute(action, args, callbackContext);
			}else{
				sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
		
		
	}
	
	/**
	 * Sends a closing {code, message} error, with a single-quoted string fallback if the JSON put
	 * throws.
	 */
	private static void sendErrorResult (int codeNumber, String message, CallbackContext mCallbackContext) {
		JSONObject resultObj = new JSONObject();
		String resultString = null;
		try{
			resultObj.put("code", codeNumber); // code 에 error number 를 담음
			resultObj.put("message", message); // message 에 error string 를 담음
		}catch(JSONException e1){
			MXPReportHandler.getInstance().reportThrowable(e1);
			resultString = "{'code':" + codeNumber + ",'message':'" + message.replaceAll("'", "\'") + "'}";
			resultObj = null;
		}
		PluginResult result;
		if(resultObj != null){
			result = new PluginResult(PluginResult.Status.ERROR, resultObj);
		}else{
			result = new PluginResult(PluginResult.Status.ERROR, resultString);
		}
		result.setKeepCallback(false);
		mCallbackContext.sendPluginResult(result);
	}
	
}
