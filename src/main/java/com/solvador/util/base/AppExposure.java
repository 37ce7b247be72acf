/*
 * Cordova plugin that lets the web layer register a service with its host activity. execute
 * accepts only the "addService" action, reads two strings from the argument array and passes them,
 * with this plugin's web view, to the activity's addService.
 */
package com.solvador.util.base;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppExposure extends CordovaPlugin {
	private String service;

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("AppExposure", "execute call, action : " + action + ", data : " + data.toString());
		
		// Every other action returns false without calling the callback.
		if (action.equals("addService")) {
	        try {
				// A missing or non-string element at index 0 or 1 throws JSONException, which is
				// reported and turned into a false return.
				String service = data.getString(0);
				String post = data.getString(1);
				
				addService(service, post);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				return false;
			}

	        return true;
		}

        return false;
	}	
	
	private void addService(String service, String post) {
		((MXPBaseActivity)this.cordova.getActivity()).addService(service, post, this.webView);
	}
}
