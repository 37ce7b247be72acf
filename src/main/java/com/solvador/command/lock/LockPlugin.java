/*
 * Exposes passcode locking to Cordova: execute dispatches on the action name, keeps the lock
 * settings in the default shared preferences and launches the passcode or lock screen activities.
 * Actions that start an activity return without answering; onActivityResult answers later through
 * the callback stored by the most recent execute call, using request code 909192 for passcode
 * setup and 909191 for the lock screen. Errors are sent as JSON objects holding a numeric code and
 * a message.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockPlugin extends CordovaPlugin {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private String lastAction;
	private CallbackContext callbackContext = null;

	/**
	 * Constant names serve as JSON keys through name(), so renaming one changes the key that
	 * setPasscode reads.
	 */
	private enum lockOption {
		type, timeout, retry, passcodeLength,
		android, lockscreen, passcodescreen,
	}

	/**
	 * Messages are resolved when the enum is first used, so StringResolver must be ready by then,
	 * and the text stays fixed for the life of the process. Where JSON_EXCEPTION is used, the
	 * exception text replaces its empty message.
	 */
	public enum LockErr {
		LOCK_MODE_ERROR(100, StringResolver.getInstance().lookupString("mxp_lock_err_lockmode")),
		SET_PASSCODE_OPTION_FAIL(200, StringResolver.getInstance().lookupString("mxp_lock_err_setoption")),
		PASSCODE_NOT_INPUT(300, StringResolver.getInstance().lookupString("mxp_lock_err_passcode_not_input")),
		OTHER_LOCK_SCREEN(400, StringResolver.getInstance().lookupString("mxp_lock_err_other_lock_screen")),
		JSON_EXCEPTION(500, "");
		
		private int code;
		private String message;
		LockErr(int code, String message) {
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
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("LockPlugin", "execute call, action : " + action + ", data : " + data.toString());
		// Stored so that onActivityResult can answer this call after a launched activity returns.
		this.callbackContext = callbackContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
		
		try {
			if ("getStatus".equals(action)) {
				// Answers with the integer 1 when lock mode is on, and with 0 otherwise, including
				// when the mode was never set.
				callbackContext.success(prefs.getBoolean("mxp_lock_mode", false) ? 1 : 0);
				return true;
			} else if ("showLockScreen".equals(action)) {
				// While another lock screen is shown, the request is refused with code 400 instead
				// of launching another.
				if(LockAppPlugin.isLocked){
					JSONObject error = new JSONObject();
					error.put("code", LockErr.OTHER_LOCK_SCREEN.getCode());
					error.put("message", LockErr.OTHER_LOCK_SCREEN.getMessage());
					callbackContext.error(error);
					return true;
				}
				
				if (prefs.getBoolean("mxp_lock_mode", false)) {
					// Uses the class name saved by setPasscode, or LockManager if none was saved.
					String lockScreenClassName = prefs.getString("mxp_lock_screen_class_name", "com.solvador.command.lock.LockManager");
					Intent intent = new Intent();
					intent.setClassName(cordova.getActivity(), lockScreenClassName);
					intent.putExtra("type", 0);
					// lock screen request
					cordova.startActivityForResult(this, intent, 909191);
					return true;
				} else {
					JSONObject error = new JSONObject();
					error.put("code", LockErr.LOCK_MODE_ERROR.getCode());
					error.put("message", LockErr.LOCK_MODE_ERROR.getMessage());
					callbackContext.error(error);
					return true;
				}

			} else if ("setPasscode".equals(action)) {
				if(LockAppPlugin.isLocked){
					JSONObject error = new JSONObject();
					error.put("code", LockErr.OTHER_LOCK_SCREEN.getCode());
					error.put("message", LockErr.OTHER_LOCK_SCREEN.getMessage());
					callbackContext.error(error);
					return true;
				}
				
				JSONObject json = data.getJSONObject(0);
				
				// Missing options take defaults: for example, {"timeout":30} stores type 0,
				// timeout 30, retry 0 and passcodeLength 4. A value that is present but not
				// numeric throws and is answered with code 500.
				int type = json.has(lockOption.type.name())?json.getInt(lockOption.type.name()):0;
				int timeout = json.has(lockOption.timeout.name())?json.getInt(lockOption.timeout.name()):0;
				int retry = json.has(lockOption.retry.name())?json.getInt(lockOption.retry.name()):0;
				int passcodeLength = json.has(lockOption.passcodeLength.name())?json.getInt(lockOption.passcodeLength.name()):4;

				editor = prefs.edit();
				editor.putInt("mxp_lock_type", type);
				editor.putInt("mxp_lock_timeout", timeout);
				editor.putInt("mxp_lock_retry", retry);
				editor.putInt("mxp_lock_passcode_length", passcodeLength);

				if (editor.commit()) {
					String passcodeScreenClassName = "com.solvador.command.lock.PasscodeManager";
					// When an android object is given, it must hold both the passcodescreen and
					// lockscreen names. Otherwise getString throws and the call fails with code
					// 500 after the numeric options were already committed.
					if (json != null && json.has("android")) {
						passcodeScreenClassName = json.getJSONObject(lockOption.android.name()).getString(lockOption.passcodescreen.name());
						String lockScreenClassName = json.getJSONObject(lockOption.android.name()).getString(lockOption.lockscreen.name());
					
						editor = prefs.edit();
						editor.putString("mxp_lock_screen_class_name", lockScreenClassName);
						
						if(!editor.commit()){
							JSONObject error = new JSONObject();
							error.put("code", LockErr.SET_PASSCODE_OPTION_FAIL.getCode());
							error.put("message", LockErr.SET_PASSCODE_OPTION_FAIL.getMessage());
							callbackContext.error(error);
							return true;
						}
					}
					
					Intent intent = new Intent();
					intent.setClassName(cordova.getActivity(), passcodeScreenClassName);
					// passcode setup request
					cordova.startActivityForResult(this, intent, 909192);
					return true;
				} else {
					JSONObject error = new JSONObject();
					error.put("code", LockErr.SET_PASSCODE_OPTION_FAIL.getCode());
					error.put("message", LockErr.SET_PASSCODE_OPTION_FAIL.getMessage());
					callbackContext.error(error);
					return true;
				}
			} else if ("usePasscode".equals(action)) {
				editor = prefs.edit();
				// The timer is cancelled before either branch, so enabling restarts it from zero
				// and disabling leaves it stopped.
				LockTimeoutManager.getInstance((MxpActivity) cordova.getActivity()).cancelTimer();
				if (data.getBoolean(0)) {
					// Turning the lock on requires a stored passcode; without one, the call is
					// answered with code 300.
					if("".equals(prefs.getString("mxp_lock_passcode", ""))){
						editor.putBoolean("mxp_lock_mode", false);
						
						JSONObject error = new JSONObject();
						error.put("code", LockErr.PASSCODE_NOT_INPUT.getCode());
						error.put("message", LockErr.PASSCODE_NOT_INPUT.getMessage());
						callbackContext.error(error);
						return true;
					} else {
						editor.putBoolean("mxp_lock_mode", true);
						LockTimeoutManager.getInstance((MxpActivity) cordova.getActivity()).startTimer();
					}
				} else {
					editor.putBoolean("mxp_lock_mode", false);
					LockAppPlugin.setLocked(false);
				}
				editor.commit();
				callbackContext.success();
				return true;
			} else if ("getOptions".equals(action)) {
				// The defaults match setPasscode, so with nothing stored the result is {"type": 0,
				// "timeout": 0, "retry": 0, "passcodeLength": 4}.
				int t = prefs.getInt("mxp_lock_type", 0);
				int st = prefs.getInt("mxp_lock_timeout", 0);
				int r = prefs.getInt("mxp_lock_retry", 0);
				int pLength = prefs.getInt("mxp_lock_passcode_length", 4);

				String result = "{";
				result += "\"type\": " + t + ", ";
				result += "\"timeout\": " + st + ", ";
				result += "\"retry\": " + r + ", ";
				result += "\"passcodeLength\": " + pLength + " ";
				result += "}";

				JSONObject resultJson = new JSONObject(result);
				callbackContext.success(resultJson);
				return true;
			} 
		} catch (JSONException e) {
			// A JSON error from any action is answered with code 500 and the exception message; if
			// even that fails, control falls through to the base class.
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("LockPlugin", e);
			
			try {
				JSONObject error = new JSONObject();
				error.put("code", LockErr.JSON_EXCEPTION.getCode());
				error.put("message", e.getMessage());
				callbackContext.error(error);
				return true;
			} catch(Exception e2) {
				MXPReportHandler.getInstance().reportThrowable(e2);
				LogUtil.log("LockPlugin", e2);
			}
		}
		// Unknown actions reach the base implementation, which does not handle them.
		return super.execute(action, data, callbackContext);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data) {
		switch (requestCode) {
		case 909192: {
			// Any result other than RESULT_OK, such as leaving setup with back, is reported as
			// code 300.
			if (resultCode != Activity.RESULT_OK) {
				try {
					JSONObject error = new JSONObject();
					error.put("code", LockErr.PASSCODE_NOT_INPUT.getCode());
					error.put("message", LockErr.PASSCODE_NOT_INPUT.getMessage());
					callbackContext.error(error);
				} catch (Exception e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log("LockPlugin", e);
				}
			} else {
				callbackContext.success();
			}
		}
			break;
		case 909191: {
			if (resultCode == Activity.RESULT_OK) {
				callbackContext.success();
			} else if(resultCode == Activity.RESULT_CANCELED){
				cordova.getActivity().finish();
			}
		}
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, Data);
	}
	
	

	private boolean saveOptions(int type, int timeout, int retry,
			int passcodeLength) {
		editor = prefs.edit();
		editor.putInt("mxp_lock_type", type);
		editor.putInt("mxp_lock_timeout", timeout);
		editor.putInt("mxp_lock_retry", retry);
		editor.putInt("mxp_lock_passcode_length", passcodeLength);

		return editor.commit();
	}
}
