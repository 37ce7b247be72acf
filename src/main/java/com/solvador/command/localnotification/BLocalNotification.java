/*
 * Exposes local-notification scheduling to Cordova JavaScript. execute maps each action string to
 * a private helper that forwards to the MLocalNotification instance created in initialize, then
 * answers through the given callback. The first element of the argument array is a JSON object for
 * save, an id string for remove and find, and a boolean for setLocalNotificationMulti. Failures go
 * back as a JSON object holding a numeric code and a localized message taken from
 * localNotificationErr. initialize must run before execute, since each helper dereferences the
 * MLocalNotification field.
 */
package com.solvador.command.localnotification;

import com.solvador.api.MxpActivity;
import com.solvador.command.localnotification.exception.IllegalParamException;
import com.solvador.command.localnotification.exception.NotExistLocalNotification;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLocalNotification extends CordovaPlugin {
	/**
	 * Built once in initialize and kept for the plugin's lifetime; the null check stops a second
	 * initialize call from replacing it.
	 */
	private MLocalNotification localNotification = null;
	private MxpActivity activity = null;
	private CallbackContext callbackContext;

	private String lastAction;

	/**
	 * The constant names double as the JSON keys read by the save action, through name().
	 */
	private enum lnKey {
		date, payload, userdata, interval, id
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast requires the host activity to be an MxpActivity; any other activity throws
		// ClassCastException here.
		this.activity = (MxpActivity) cordova.getActivity();
		if (this.localNotification == null) {
			this.localNotification = new MLocalNotification(this.activity);
		}
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		LogUtil.log("BLocalNotification", "execute call, action : " + action + ", data : " + data.toString());
		try {
			if (action.equals("save")) {
				JSONObject jsonObject = data.getJSONObject(0);
				String dateString = LocalNotificationUtil.getJsonString(jsonObject, lnKey.date.name());
				// The date is mandatory, and a missing date gets the same ILLEGAL_PARAM reply as a
				// malformed argument array.
				if (dateString == null) {
					throw (new IllegalParamException("IllegalParam"));
				}
				// Date and interval arrive as strings and are parsed here; text such as "abc"
				// raises NumberFormatException, which is only reported and logged in the last
				// catch.
				long date = Long.parseLong(dateString);
				JSONObject payload = LocalNotificationUtil.getJsonObject(jsonObject, lnKey.payload.name());
				JSONObject userdata = LocalNotificationUtil.getJsonObject(jsonObject, lnKey.userdata.name());

				String intervalString = LocalNotificationUtil.getJsonString(jsonObject, lnKey.interval.name());
				// An absent interval falls back to 0 rather than failing, unlike the date.
				int interval = (intervalString != null) ? Integer.parseInt(intervalString) : 0;
				String id = LocalNotificationUtil.getJsonString(jsonObject, lnKey.id.name());
				if (!this.save(date, payload, userdata, interval, id)) {
					throw (new IllegalParamException("IllegalParam"));
				} else {
					callbackContext.success();
					return true;
				}
			} else if (action.equals("remove")) {
				try {
					String id = data.getString(0);
					if (!this.remove(id)) {
						// A false result and a NotExistLocalNotification thrown by
						// cancelNotification itself both land in the catch below and produce
						// DELETE_FAIL.
						throw (new NotExistLocalNotification(""));
					} else {
						callbackContext.success(id);
						return true;
					}
				} catch (NotExistLocalNotification e2) {
					MXPReportHandler.getInstance().reportThrowable(e2);
					LogUtil.log("BLocalNotification", e2);
					JSONObject response = new JSONObject();
					response.put("code", localNotificationErr.DELETE_FAIL.getCode());
					response.put("message", localNotificationErr.DELETE_FAIL.getMessage());
					callbackContext.error(response);
					return true;
				}
			} else if (action.equals("removeAll")) {
				try {
					boolean result = this.removeAll();
					if (!result) {
						// A false result from cancelAll is reported as DELETE_FAIL, the same reply
						// as a failed single remove.
						throw (new NotExistLocalNotification(""));
					} else {
						callbackContext.success(result);
						return true;
					}
				} catch (NotExistLocalNotification e2) {
					MXPReportHandler.getInstance().reportThrowable(e2);
					LogUtil.log("BLocalNotification", e2);
					JSONObject response = new JSONObject();
					response.put("code", localNotificationErr.DELETE_FAIL.getCode());
					response.put("message", localNotificationErr.DELETE_FAIL.getMessage());
					callbackContext.error(response);
					return true;
				}
			} else if (action.equals("find")) {
				String id = data.getString(0);
				JSONObject result = this.find(id);
				if (result != null) {
					callbackContext.success(result);
					return true;
				} else {
					JSONObject response = new JSONObject();
					response.put("code", localNotificationErr.FIND_FAIL.getCode());
					response.put("message", localNotificationErr.FIND_FAIL.getMessage());
					callbackContext.error(response);
					return true;
				}
			} else if (action.equals("findAll")) {
				JSONArray result = this.findAll();
				// An empty array is treated like null, so having no scheduled notifications is
				// reported as FIND_FAIL rather than as an empty success.
				if (result != null && result.length() > 0) {
					callbackContext.success(result);
					return true;
				} else {
					JSONObject response = new JSONObject();
					response.put("code", localNotificationErr.FIND_FAIL.getCode());
					response.put("message", localNotificationErr.FIND_FAIL.getMessage());
					callbackContext.error(response);
					return true;
				}

			} else if (action.equals("setLocalNotificationMulti")) {
			//get the parameter to check for allow
			boolean enable = data.getBoolean(0);
			
			//toggle timestamp based ids for multiple local notifications
		    boolean result=this.setLocalNotificationMulti(enable);
			// Only a true result is acknowledged; false drops out of the branch to the final
			// return.
			if(result){
				callbackContext.success(result);
				return true;
			}
		} else if(action.equals("requestNotificationPermission")) {
			// always reports success
			callbackContext.success(true);
		}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("BLocalNotification", e);
			// Building the error reply can itself throw JSONException, so it is wrapped; if that
			// fails the method falls through to return false.
			try {
				JSONObject response = new JSONObject();
				response.put("code", localNotificationErr.ILLEGAL_PARAM.getCode());
				response.put("message", localNotificationErr.ILLEGAL_PARAM.getMessage());
				callbackContext.error(response);
				return true;
			} catch (Exception ex) {
				LogUtil.log("BLocalNotification", ex);
			}
		} catch (IllegalParamException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("BLocalNotification", e);
			try {
				JSONObject response = new JSONObject();
				response.put("code", localNotificationErr.ILLEGAL_PARAM.getCode());
				response.put("message", localNotificationErr.ILLEGAL_PARAM.getMessage());
				callbackContext.error(response);
				return true;
			} catch (Exception ex2) {
				return false;
			}
		} catch (NumberFormatException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("BLocalNotification", e);
		}
		return false;
	}

	private boolean save(long date, JSONObject payload, JSONObject userdata, int interval, String id) throws JSONException {
		return this.localNotification.schedule(date, payload, userdata, interval, id);
	}

	private boolean removeAll() throws JSONException, NotExistLocalNotification {
		return this.localNotification.cancelAll();
	}

	private boolean remove(String id) throws NotExistLocalNotification {
		return this.localNotification.cancelNotification(id);
	}

	private JSONObject find(String id) throws JSONException {
		return this.localNotification.getNotification(id);
	}

	private JSONArray findAll() throws JSONException {
		return this.localNotification.getAllNotifications();
	}
	
	private boolean setLocalNotificationMulti(boolean bool){
		return this.localNotification.setTimestampIds(bool);
	}

	/**
	 * Codes run from 100 to 500 in steps of 100. Each message is looked up through StringResolver
	 * once, when the enum class is first initialized, and the stored text does not change
	 * afterwards.
	 */
	public enum localNotificationErr {
		ILLEGAL_PARAM(100, StringResolver.getInstance().lookupString("mxp_localnotification_invalidparam")), ALARM_OVERFLOW(200,
				StringResolver.getInstance().lookupString("mxp_localnotification_number_exceed")), DELETE_FAIL(300,
				StringResolver.getInstance().lookupString("mxp_localnotification_remove_fail")), FIND_FAIL(400,
				StringResolver.getInstance().lookupString("mxp_localnotification_not_found")), NOT_SUPPORT(500,
				StringResolver.getInstance().lookupString("mxp_localnotification_not_support"));
		private int code;
		private String message;

		private localNotificationErr(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public final int getCode() {
			return this.code;
		}

		public final String getMessage() {
			return this.message;
		}
	}

}
