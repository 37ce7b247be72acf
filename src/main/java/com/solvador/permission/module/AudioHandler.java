/*
 * Wraps the Cordova media plugin's AudioHandler so that audio calls are gated by the microphone
 * runtime permission. On runtime-permission targets, execute combines whether the permission is
 * held with the global mediaRequestUserPermission setting. With "always", the permission is
 * requested even when it is held. With "none", the call fails at once when it is not held. Any
 * other value runs the call when it is held and requests the permission otherwise. A request parks
 * the action, args and callback on the activity under request code 119900, and
 * onRequestPermissionsResult replays the call through the parent only when every grant comes back
 * granted.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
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

public class AudioHandler extends org.apache.cordova.media.AudioHandler {
	private String requestedAction;
	/**
	 * Set in initialize; execute and the request helpers dereference it, so initialize must run
	 * before any call.
	 */
	private MxpActivity activity = null;


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast requires the hosting activity to be an MxpActivity; any other activity throws
		// ClassCastException here.
		activity = (MxpActivity)cordova.getActivity();
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("AudioHandler", "audio execute [action = " + action + ", args = " + args.toString() + ", callbackId = " + callbackContext.getCallbackId() + "]");
		// Devices that are not runtime-permission targets skip every check and go straight to the
		// media plugin.
		if(PermissionChecker.getInstance().isRuntimePermissionTarget(activity)){
			if(PermissionChecker.getInstance().hasApi19Permission(activity, PluginApi19Permission.MICROPHONE)) {
				if (MxpBaseProperties.mediaRequestUserPermission.equals("always")) {
					// Even with the permission held, "always" routes through the request, so the
					// action only runs from the permission callback.
					return requestApi19Permission(PluginApi19Permission.MICROPHONE, action, args, callbackContext);
				}else {
					return super.execute(action, args, callbackContext);
				}
			}else{
				if (MxpBaseProperties.mediaRequestUserPermission.equals("none")) {
					// The error closes the callback, and false is returned to the caller without
					// running the action.
					sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
					return false;
				}else {
					return requestApi19Permission(PluginApi19Permission.MICROPHONE, action, args, callbackContext);
				}
			}


		}else {
			return super.execute(action, args, callbackContext);
		}
	}

	/**
	 * Same flow as requestApi19Permission but with the full permission set; both share request
	 * code 119900, so one result handler serves either.
	 */
	private boolean requestPermission(PluginPermission pluginPermiasion, String action, JSONArray args, CallbackContext callbackContext){
		// The pending call is stored before the request so that the activity can hand action, args
		// and callback back to onRequestPermissionsResult; returning true tells Cordova the answer
		// will come later.
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermiasion.getPermissions(), 119900);
		return true;
	}

	private boolean requestApi19Permission(PluginApi19Permission pluginPermiasion, String action, JSONArray args, CallbackContext callbackContext){
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermiasion.getApi19Permissions(), 119900);
		return true;
	}

	/**
	 * Sends a one-shot error of the form {code, message}; if building the JSON fails, it falls
	 * back to a hand-built single-quoted string, and keepCallback false closes the JS callback.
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext){
		if(requestCode == 119900){
			// Ends true only if every entry is granted; for {GRANTED, DENIED} the loop breaks at
			// index 1 with false, and an empty array also leaves false.
			boolean permission_granted = false;
			for(int i= 0 ; i < grantResults.length; i++){
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
					permission_granted= false;
					break;
				}else{
					permission_granted = true;
				}
			}

			if(permission_granted){
				try {
					super.execute(action, args, callbackContext);
				} catch (JSONException e) {
					// A JSON failure during the replay is reported with the ordinal of the
					// JSON_EXCEPTION status as its code.
					sendErrorResult(PluginResult.Status.JSON_EXCEPTION.ordinal(), e.getMessage(), callbackContext);
				}
			}else{
				sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			}
		}
		// Runs for every request code, after any replay or error above.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);

	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException{
		// The three-argument variant only forwards to the parent.
		super.onRequestPermissionResult(requestCode, permissions, grantResults);

	}
}
