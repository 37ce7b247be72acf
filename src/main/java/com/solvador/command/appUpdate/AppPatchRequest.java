/*
 * Builds and sends a POST request asking the patch server for update information. requestPatchInfo
 * sets up a fresh MHttpManager with the server URL and fixed headers, and adds any headers the
 * caller supplies. It then builds a JSON body from the stored app version, the app id, device
 * details and the caller's custom data. The request starts on the Cordova activity's UI thread,
 * and the plugin passed in receives the asynchronous result as the request listener.
 */
package com.solvador.command.appUpdate;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPatchRequest {
	MHttpManager httpManager = null;
	private String           pendingValue; 
	
	public final void requestPatchInfo(JSONObject headers, String bodyData, CallBackManager callbackManager, final BAppUpdate plugin) {
		// A new manager is built on each call; the posted runnable reads the field through request
		// when it runs.
		httpManager = new MHttpManager();
		httpManager.setCallbackManager(callbackManager);
		httpManager.setRequestMethod("POST");
		httpManager.setRequestURL(MxpBaseProperties.appPatchServerUrl);
		httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
		httpManager.setRequestHeader("Accept-Charset", "UTF-8");
		httpManager.setRequestHeader("Content-Type", "application/json");
		final AppPatchRequest request = this;
		
	    PrefManager mPrefManager = PrefManager.getInstance(MXPApplication.getContext());
	    
		try {
			// Headers from the JavaScript side are optional; without them only the defaults set
			// above are added here.
			if (headers != null) {
				httpManager.setRequestHeaders(headers);
			}

			JSONObject postData = new JSONObject();
			// The key name comes from the PatchKey enum, so the body field matches the key under
			// which the version is stored in preferences.
			postData.put(PrefManager.PatchKey.appVersion.name(), mPrefManager.getString2(PrefManager.PatchKey.appVersion.name()));
			postData.put("appId", MxpBaseProperties.appId);
			postData.put("platformName", "android");
			postData.put("platformType", DeviceUtil.getDeviceType());
			postData.put("platformVersion", DeviceUtil.getOsVersion());
			postData.put("deviceModel", DeviceUtil.getModel());
			
			// customData is always present; with no bodyData it holds the text "null", giving for
			// example {"customData":"null",...}, not a JSON null.
			if (bodyData != null) {
				postData.put("customData", bodyData);
			}else{
				postData.put("customData", "null");				
			}
			httpManager.setBodyData(postData.toString());

		    // The plugin is passed as the RequestListener, so its requestSuccessed or
		    // requestFailed gets the outcome.
		    plugin.cordova.getActivity().runOnUiThread(new Runnable() {
		        public void run() {
		        	request.httpManager.requestAsynchronous(plugin);
		        }
		    });
			
		} catch (JSONException e) {
			// On a JSON error the Cordova callback is not signalled from this method; the error is
			// only reported and logged.
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("MAppUpdate", e);
		}
	}
}
