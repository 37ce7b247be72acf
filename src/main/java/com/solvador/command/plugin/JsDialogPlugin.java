/*
 * Handles JavaScript dialogs raised by the hybrid web view. Alerts and confirms are only logged,
 * and their return value depends on whether the activity is finishing. A prompt whose default
 * value starts with window.MXPAndroidLoadModule.get is treated as a request for script text and is
 * answered directly through the JsPromptResult.
 */
package com.solvador.command.plugin;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpAppDelegator;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.webview.MXPHybridEnginePlugin;
import com.solvador.util.MxpJavascript;

public final class JsDialogPlugin extends MXPHybridEnginePlugin {
	private String pluginTag = "MXPMainJSPlugin";

	@Override
	public boolean onBridgeExecute(MXPBaseActivity callbackContext, WebView view,
								   final String url, String jsName, String functionName, final String callbackId) {
		return true;
	}

	@Override
	public boolean onAlertExecute(MXPBaseActivity activity, WebView view, String url, String message,
								  JsResult result) {
		LogUtil.log(pluginTag, "onJsAlert(),  url = " + url + "  ,message = " + message);

		// Returns true while the activity is still active and false once it is finishing;
		// onConfirmExecute follows the same rule.
		if(!activity.isFinishing()){
			return true;
		}
		return false;
	}

	@Override
	public boolean onConfirmExecute(MXPBaseActivity activity, WebView view, String url, String message,
									JsResult result) {
		LogUtil.log(pluginTag, "onJsConfirm(),  url = " + url + "  ,message = " + message);

		if(!activity.isFinishing()){
			return true;
		}
		return false;
	}

	@Override
	public boolean onPromptExecute(final MXPBaseActivity activity, WebView view, String url, String message, String defaultValue,
								   JsPromptResult result) {
		// The default value selects the answer: getEngineJavaScript() returns the engine script,
		// getDecryptedJavaScript() returns decryptResource(url, message), and any other getter
		// returns an empty string. These prompts return false; all other prompts return true
		// without touching result.
		if(defaultValue.startsWith("window.MXPAndroidLoadModule.get")){
			if(defaultValue.indexOf("getEngineJavaScript()")!=-1){
				MxpJavascript mxpJS = MxpJavascript.getInstance(activity);
				result.confirm(mxpJS.getEngineJavaScript());
			} else if(defaultValue.indexOf("getDecryptedJavaScript()")!=-1){
				MxpAppDelegator delegator = (MxpAppDelegator)activity.getMxpBaseDelegator();
				result.confirm(delegator.decryptResource(url, message));
			} else {
				result.confirm("");
			}
			return false;
		}

		return true;
	}
}
