/*
 * Cordova plugin that answers the "getVersion" action by logging the version string sent from
 * JavaScript next to a native version read from a bundled properties resource. execute dispatches
 * on the action name, calls readVersionInfo for the native side and answers through the callback
 * context, while any other action falls through to the base plugin.
 */
package com.solvador.command;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class EngineVersion extends CordovaPlugin {
	private static final String TAG = "EngineVersion";
	private static final String JS_VERSION_TAG = "[EngineJsVersion]";
	private static final String LIB_VERSION_TAG = "[EngineLibVersion]";
	private EngineVersion instance = null;

	@Override
	public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
		if (this.instance == null) {
			this.instance = new EngineVersion();
		}

		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());
		try {
			// Only this action is handled here; any other name reaches the base call at the end,
			// whose Cordova default returns false.
			if (action.equals("getVersion")) {
				// Argument 0 must be a string, otherwise a JSONException is raised and caught
				// below, and its message goes to the error callback.
				String jsVersion = data.getString(0);
				String libVersion = readVersionInfo();
				LogUtil.log(TAG, JS_VERSION_TAG + jsVersion);
				LogUtil.log(TAG, LIB_VERSION_TAG + libVersion);

				// The success callback carries an empty payload; the two versions reach only the
				// log.
				callbackContext.success("");

				return true;
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
			callbackContext.error(e.getMessage());

			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
			callbackContext.error(e.getMessage());

			return true;
		}
		return super.execute(action, data, callbackContext);
	}


	/**
	 * Loads the resource named after the runtime class's simple name, here
	 * "/com/solvador/EngineVersion.properties", and joins its "version" and "time" entries as
	 * "version(time)", e.g. "3.0" and "b7" give "3.0(b7)"; after an IOException both stay null and
	 * the result is "null(null)".
	 */
	private String readVersionInfo() {
		Properties properties = new Properties();
		InputStream inputStream = null;

		String version = null;
		String releaseDate = null;
		try {
			String propName = "/com/solvador/" + this.getClass().getSimpleName() + ".properties";

			inputStream = getClass().getResourceAsStream(propName);
			properties.load(inputStream);
			version = properties.get("version").toString();
			releaseDate = properties.get("time").toString();
		} catch (IOException e) {
			LogUtil.log(TAG, e);
			MXPReportHandler.getInstance().reportThrowable(e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
			}
		}

		return version + "(" + releaseDate + ")";
	}
}
