/*
 * Cordova plugin that lets the page open another app by URL scheme, or ask whether a scheme can be
 * opened, through AppIntentHelper and the activity captured in initialize. The start action reads
 * an object with a scheme, optional data holding JSON text of extras, an optional extra array of
 * intent flag names and an optional useStartActivityForResult. The query action checks a scheme
 * only. Failures while parsing or launching are reported, logged and sent to the page as the
 * exception message.
 */
package com.solvador.command.appintent.bridge;

import android.content.Intent;

import com.solvador.api.MxpActivity;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAppIntent extends CordovaPlugin {

	private static final String TAG = "BAppIntent";

	// STEP 4. @public.field 설정
	private CallbackContext callbackContext;

	private String lastScheme;

	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.activity = (MxpActivity) cordova.getActivity();
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) {
		LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());

		try {

			if (action.equals("start")) {
				JSONObject info = data.getJSONObject(0);

				String scheme = info.getString("scheme");
				HashMap<String, String> extraData = new HashMap<String, String>();
				// The data value is read as text and parsed as a JSON object; each entry's value
				// is stored as a string extra under its key.
				if (info.has("data")) {
					String strData = info.getString("data");
					JSONObject jobject = new JSONObject(strData);
					Iterator<String> it = jobject.keys();
					while (it.hasNext()) {
						String key = (String) it.next();
						extraData.put(key, jobject.getString(key));
					}
				}
				ArrayList<String> flags = new ArrayList<String>();
				if (info.has("extra")) {
					JSONArray extra = info.getJSONArray("extra");
					for (int i = 0, len = extra.length(); i < len; i++) {
						String flag = extra.getString(i);
						flags.add(flag);
					}
				}

				boolean useStartActivityForResult = false;
				if (info.has("useStartActivityForResult")) {
					// A value that is not a real boolean, such as the string "true", is ignored
					// and the default false stays.
					if (info.get("useStartActivityForResult") instanceof Boolean) {
						useStartActivityForResult = info.getBoolean("useStartActivityForResult");
					}
				}

				launchApp(scheme, extraData, flags, useStartActivityForResult);
				// Success is sent once the launch call returns; nothing the launched app sends
				// back is delivered through this callback.
				callbackContext.success();
				return true;
			} else if (action.equals("query")) {

				String scheme = data.getString(0);
				Intent intent = AppIntentHelper.buildViewIntent(scheme);
				boolean result = isIntentResolvable(intent);
				// An empty scheme throws from buildViewIntent and ends in the error reply instead
				// of false.
				callbackContext.success(result);
				return true;
			} else {
				// Returning false lets Cordova answer the page with an invalid-action result.
				return false;
			}

		} catch (JSONException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(TAG, e);
			callbackContext.error(e.getMessage());
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(TAG, e);
			callbackContext.error(e.getMessage());
			return true;
		}
	}
	
	private void launchApp(String url, HashMap<String, String> data, ArrayList<String> extras, boolean useStartActivityForResult) throws Exception {
		AppIntentHelper.launchApp(activity, url, data, extras, useStartActivityForResult);
	}
	
	private boolean isIntentResolvable(Intent intent) {
		return AppIntentHelper.isIntentResolvable(activity, intent);
	}

}
