/*
 * Puts a runtime-permission gate in front of the barcode bridge's execute for every action, using
 * the BARCODE permission set and the activity inherited from the parent. The
 * "requestUserPermission" property of the "barcode" module chooses the policy. "always" requests
 * again even when the permission is held, and "none" fails at once when it is not held. Any other
 * value, including an empty one (mapped to "falseSelected"), runs when the permission is held and
 * requests it otherwise. Requests use code 119905, which onRequestPermissionsResult matches before
 * replaying the stored call.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;

import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.permission.PluginPermission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBarcode extends com.wellevel.mxp.module.barcode.bridge.BBarcode {

	/**
	 * Requests the full permission set under the same code 119905 as the API-19 variant, so both
	 * land in the same result branch.
	 */
	private boolean requestPermission(PluginPermission pluginPermiasion, String action, JSONArray args, CallbackContext callbackContext){
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermiasion.getPermissions(), 119905);
		return true;
	}

	private boolean requestApi19Permission(PluginApi19Permission pluginPermiasion, String action, JSONArray args, CallbackContext callbackContext){
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermiasion.getApi19Permissions(), 119905);
		return true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(PermissionChecker.getInstance().isRuntimePermissionTarget(activity)){
			// Placeholder default; it is replaced by the configured value below.
			String requestUserPermission = "falseSelected";
			boolean hasApi19permission = PermissionChecker.getInstance().hasApi19Permission(activity, PluginApi19Permission.BARCODE);

			// The value is trimmed, and an empty result becomes "falseSelected", which matches
			// neither "always" nor "none" and therefore takes the default path.
			requestUserPermission = ConfigurationProvider.getInstance(activity).getModuleProperty("barcode", "requestUserPermission").trim();
			if(requestUserPermission ==null || requestUserPermission.equals("")){
				requestUserPermission ="falseSelected";
			}

			if(hasApi19permission){
				// Decision table: held with "always" requests again; held with anything else runs
				// now; not held with "none" errors; not held with anything else requests.
				if (requestUserPermission.equals("always")) {
					return requestApi19Permission(PluginApi19Permission.BARCODE, action, args, callbackContext);
				}else {
					return super.execute(action, args, callbackContext);
				}
			}else{
				if (requestUserPermission.equals("none")) {
					sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
					// The error is already sent on the callback, so false only signals to the
					// caller that nothing ran.
					return false;
				}else {
					return requestApi19Permission(PluginApi19Permission.BARCODE, action, args, callbackContext);
				}
			}


		}else {
			return super.execute(action, args, callbackContext);
		}
	}
	
	/**
	 * Builds a closing error result {code, message}; a failed JSON put falls back to a
	 * single-quoted string body instead.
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
		// Stays false for an empty result array or for any denied entry; it is true only when
		// every entry is granted.
		boolean permission_granted = false; 
		if(requestCode == 119905){ 
			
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
					MXPReportHandler.getInstance().reportThrowable(e);
					// A JSON failure from the replayed call is reported, then answered with
					// JSON_EXCEPTION status and a fixed message, which closes the callback.
					PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
					result.setKeepCallback(false);
					callbackContext.sendPluginResult(result);
				}
			}else{
				sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
			}
		}
		// The parent handler runs for every request code, including codes owned by other plugins.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
		
	}
}
