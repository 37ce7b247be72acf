/*
 * Chrome client that hands JavaScript alert, confirm and prompt dialogs to the native plugin
 * handler before any default behavior, and on a geolocation permission request rebinds
 * navigator.geolocation to the Cordova plugin and grants access. The activity taken from the
 * engine is passed to every handler call.
 */
package com.solvador.command;

import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.MXPApplication;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.api.MXPSystemWebViewEngine;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public final class MxpChromeClient extends SystemWebChromeClient {

	private MXPBaseActivity activity;

	public MxpChromeClient(SystemWebViewEngine parentEngine) {
		super(parentEngine);

		// With any other engine type the activity stays null and null reaches the handler.
		if (parentEngine instanceof MXPSystemWebViewEngine) {
			this.activity =  (MXPBaseActivity) ((MXPSystemWebViewEngine) parentEngine).getMxpActivity();
		} 
	}

	@Override
	public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(this.activity);
		// The handler returns true to keep default behavior; inverting it returns false, which
		// lets the WebView show its own dialog.
		return !handler.onAlertExecute(this.activity, view, url, message, result);
	}

	@Override
	public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(this.activity);
		return !handler.onConfirmExecute(this.activity, view, url, message, result);
	}

	@Override
	public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(this.activity);
		// On true the base class handles the prompt, which Cordova also uses for its bridge; on
		// false the prompt counts as handled.
		if (handler.onPromptExecute(this.activity, view, url, message, defaultValue, result)) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		return true;
	}

	@Override
	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		String jsCMD = "";
		jsCMD = "var cordova_geo = cordova.require('cordova/plugin/geolocation');";
		jsCMD += "navigator.geolocation.getCurrentPosition = cordova_geo.getCurrentPosition;";
		jsCMD += "navigator.geolocation.watchPosition = cordova_geo.watchPosition;";
		jsCMD += "navigator.geolocation.clearWatch = cordova_geo.clearWatch;";
		this.activity.loadUrl("javascript:" + jsCMD);
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		// Access is granted but not retained, so the WebView asks again next time.
		callback.invoke(origin, true, false);
	}
}
