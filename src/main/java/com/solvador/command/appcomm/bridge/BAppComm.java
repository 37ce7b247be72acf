/*
 * Cordova plugin that lets web content read, write, test and delete string values kept by
 * MAppComm. Every action takes its store id as the first argument. execute parses the JSON
 * arguments and dispatches on the action name to small helpers. Each helper calls the MAppComm
 * singleton with the activity captured in initialize. Replies go through the CallbackContext
 * stored in a field, so replyWithResult and replyWithError can reach it. AppCommException failures
 * and unknown actions are answered with a {code, message} object.
 */
package com.solvador.command.appcomm.bridge;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.appcomm.AppCommException;
import com.solvador.command.appcomm.MAppComm;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAppComm extends CordovaPlugin {

	private static final String TAG = "BAppComm";

	// STEP 3. @return.param.list 설정
	private static final String JSON_KEY = "key";
	private static final String JSON_RESULT = "result";

	// STEP 4. @return.error.list 설정
	private static final String JSON_CODE = "code";
	private static final String JSON_MESSAGE = "message";
	
	// STEP 5. @public.field 설정
	private CallbackContext callbackContext;

	private String cachedValue;

	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Cordova's activity is cast to MxpActivity, so a host of any other type makes initialize
		// throw ClassCastException; every MAppComm call below receives this activity.
		this.activity = (MxpActivity) cordova.getActivity();
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) {
		LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());
		// Stored before dispatch because replyWithResult and replyWithError read this field, not
		// the parameter.
		this.callbackContext = callbackContext;
		
		try {
			// Index 0 is read for every action before the name is checked, so an empty argument
			// array fails here with a JSONException, even for an unknown action, and gets the
			// plain error reply instead of code 4.
			String key = data.getString(0);

			if (action.equals("get")) {
				String name = data.getString(1);
				// Replies {key: name, result: value}, with the value as MAppComm returns it for
				// that name.
				return replyWithResult(name, getValue(key, name));
			} else if (action.equals("set")) {
				String name = data.getString(1);
				String object = data.getString(2);
				setValue(key, name, object);
				callbackContext.success(name);
				return true;
			} else if (action.equals("remove")) {
				String name = data.getString(1);
				// A single name is wrapped in a one-element list so removal goes through the same
				// batch call as removeList.
				ArrayList<String> deleteKeys = new ArrayList<String>();
				deleteKeys.add(name);
				removeKeys(activity, key, deleteKeys);
				callbackContext.success(name);
				return true;
			} else if (action.equals("exist")) {
				String name = data.getString(1);
				// The boolean is sent as the string "true" or "false" in result, not as a JSON
				// boolean.
				return replyWithResult(name, String.valueOf(hasValue(key, name)));
			} else if (action.equals("setList")) {
				JSONObject list = data.getJSONObject(1);
				JSONArray keys = list.getJSONArray("keys");
				JSONArray values = list.getJSONArray("values");
				HashMap<String, String> hashMap = new HashMap<String, String>();
				// Pairs keys[i] with values[i]; a values array shorter than keys throws
				// JSONException at getString, and a repeated key keeps its last value, e.g. keys
				// [a, a] with values [1, 2] stores a = 2.
				for (int i = 0; i < keys.length(); i++) {
					hashMap.put(keys.getString(i), values.getString(i));
				}
				MxpActivity ctx = this.activity;
				setValues(ctx, key, hashMap);
				callbackContext.success();
				return true;
			} else if (action.equals("removeList")) {
				JSONObject list = data.getJSONObject(1);
				JSONArray keys = list.getJSONArray("keys");
				ArrayList<String> deleteKeys = new ArrayList<String>();
				for (int i = 0; i < keys.length(); i++) {
					deleteKeys.add(keys.getString(i));
				}
				removeKeys(activity, key, deleteKeys);
				callbackContext.success();
				return true;
			} else {
				PluginResult.Status status = PluginResult.Status.INVALID_ACTION;
				// Unknown actions still return true, so Cordova treats the call as handled and the
				// code-4 error reaches the page through the callback.
				return replyWithError(4, action + " is not found.");
			}

		} catch (JSONException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(TAG, e);
			// Argument parsing errors send only the exception text as a plain string, not the
			// {code, message} object.
			callbackContext.error(e.getMessage());
			return true;
		} catch (AppCommException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(TAG, e);
			int code = e.getErrorCode();
			String message = "";
			// Codes 1 and 3 use fixed localized texts, and codes 2 and 4 insert the exception's
			// message into a template. Any other code keeps an empty message but still sends the
			// code.
			if (code == 1) {
				message = StringResolver.getInstance().lookupString("mxp_appcomm_msg_unavailable");
			} else if (code == 2) {
				message = e.getMessage();
				message = StringResolver.getInstance().formatString("mxp_appcomm_msg_notexist", message);
			} else if (code == 3) {
				message = StringResolver.getInstance().lookupString("mxp_appcomm_msg_invalidparam");
			} else if (code == 4) {
				message = e.getMessage();
				message = StringResolver.getInstance().formatString("mxp_appcomm_msg_fail", message);
			}

			PluginResult.Status status = PluginResult.Status.ERROR;
			return replyWithError(code, message);
		} catch (Throwable e) {
			MXPReportHandler.getInstance().report(e);
			PluginResult.Status status = PluginResult.Status.ERROR;
			// Any other throwable is reported under code 4 with its raw message, and unlike the
			// branches above it is not written to the log.
			int ERR_APPCOMM_RUNTIME_ERROR = 4;
			return replyWithError(ERR_APPCOMM_RUNTIME_ERROR, e.getMessage());
		}

	}

	/**
	 * Static, so the caller passes the activity in; execute passes the one stored in initialize.
	 */
	private static void removeKeys(MxpActivity context, String appId, ArrayList<String> names) throws AppCommException {
		MAppComm.getInstance().clearKeys(context, appId, names);
	}

	private static void setValues(MxpActivity context, String appId, HashMap<String, String> objects) throws AppCommException {
		MAppComm.getInstance().setAll(context, appId, objects);
	}

	/**
	 * If building the JSON fails, the error callback gets the exception message instead; true is
	 * returned either way so Cordova sees the call as handled.
	 */
	private boolean replyWithResult(String key, String result) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JSON_KEY, key);
			jsonObject.put(JSON_RESULT, result);
			callbackContext.success(jsonObject);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(TAG, e);
			callbackContext.error(e.getMessage());
			return true;
		}
	}

	/**
	 * Sends {code, message} through the error callback, falling back to the bare exception message
	 * if the object cannot be built.
	 */
	private boolean replyWithError(int code, String message) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(JSON_CODE, code);
			jsonObject.put(JSON_MESSAGE, message);
			callbackContext.error(jsonObject);
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(TAG, e);
			callbackContext.error(e.getMessage());
			return true;
		}
	}

	private String getValue(String key, String name) throws AppCommException {
		return MAppComm.getInstance().get(activity, key, name);
	}

	private void setValue(String key, String name, String object) throws AppCommException {
		MAppComm.getInstance().set(activity, key, name, object);
	}
	
	private void removeValue(String key, String name) throws AppCommException {
		MAppComm.getInstance().clearKey(activity, key, name);
	}

	private boolean hasValue(String key, String name) throws AppCommException {
		return MAppComm.getInstance().exists(activity, key, name);
	}

}
