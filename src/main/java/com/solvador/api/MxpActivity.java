/*
 * A Cordova activity that adds a vertical root layout, a helper that runs JavaScript on the UI
 * thread, and a queue of permission-result registrations. Plugins register through the
 * setRequestPermissionsResult overloads, which append one entry to five parallel lists. When
 * Android delivers a permission result, onRequestPermissionsResult walks those lists, dispatches
 * each entry to its plugin with either a CallbackContext or a string callback id, then empties the
 * queue and lets Cordova handle the result too.
 */
package com.solvador.api;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.solvador.command.MXPWebView;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;

/**
 * MXP Runtime에서 사용되는 Activity Class
 *
 */

public class MxpActivity extends CordovaActivity {

	LinearLayout root;

	/**
	 * These five lists are parallel: index i in each of them describes one registration, and every
	 * overload appends to all five so their sizes stay equal.
	 */
	protected ArrayList<CordovaPlugin> permissionResultCallbacks = new ArrayList<CordovaPlugin>();
	protected ArrayList<String> actions = new ArrayList<String>();
	protected ArrayList<JSONArray> args = new ArrayList<JSONArray>();
	protected ArrayList<String> callbackIds = new ArrayList<String>();
	protected ArrayList<CallbackContext> callbackContexts = new ArrayList<CallbackContext>();


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout is created before super.onCreate but is not attached to any view here;
		// getRootLayout hands it out.
		root = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(params);
		super.onCreate(savedInstanceState);
	}
	
	public void startActivityForResultKeepRunning(CordovaPlugin command, Intent intent, int requestCode) {
		// Unlike startActivityForResult below, this sets keepRunning before launching the
		// activity.
		this.keepRunning = true;
		cordovaInterface.startActivityForResult(command, intent, requestCode);
	}

	public LinearLayout getRootLayout(){

		return root;
	}
	public void sendJavascript(String code){

		// Prefix the javascript: scheme only when it is missing
		if(!code.startsWith("javascript:")) {
			code = "javascript:"+code;
		}


		final String codeLastChecked = code;
		// The call is posted to the UI thread because the WebView must be driven from there. The
		// final copy is needed so the anonymous Runnable can capture it. For example, "alert(1)"
		// is sent as "javascript:alert(1)".
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appView.sendJavascript(codeLastChecked);
			}
		});

	}

	public MXPWebView getAppView(){

		// Throws ClassCastException if the engine's view is not an MXPWebView.
		return (MXPWebView)appView.getView();
	}

	public CordovaWebViewEngine getEngine(){

		return appView.getEngine();
	}

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		cordovaInterface.startActivityForResult(command, intent, requestCode);
	}

	public void setActivityResultCallback(CordovaPlugin plugin) {
		cordovaInterface.setActivityResultCallback(plugin);
	}

	/**
	 * A registration with no arguments: args, callbackIds and callbackContexts get null
	 * placeholders so the indexes stay aligned.
	 */
	public synchronized void setRequestPermissionsResult(CordovaPlugin plugin, String action) {
		permissionResultCallbacks.add(plugin);
		actions.add(action);
		this.args.add(null);
		callbackIds.add(null);
		callbackContexts.add(null);
	}

	/**
	 * This overload fills callbackIds and adds a null entry to callbackContexts, so the
	 * lists stay parallel.
	 */
	public synchronized void setRequestPermissionsResult(CordovaPlugin plugin, String action, JSONArray args, String msgCallback) {
		permissionResultCallbacks.add(plugin);
		actions.add(action);
		this.args.add(args);
		callbackIds.add(msgCallback);
		callbackContexts.add(null);
	}

	/**
	 * Keeps the CallbackContext and adds null to callbackIds, so onRequestPermissionsResult takes
	 * the CallbackContext branch for this entry.
	 */
	public synchronized void setRequestPermissionsResult(CordovaPlugin plugin, String action, JSONArray args, CallbackContext msgCallback) {
		permissionResultCallbacks.add(plugin);
		actions.add(action);
		this.args.add(args);
		callbackContexts.add(msgCallback);
		callbackIds.add(null);
	}

	/**
	 * Empties all five lists together; onRequestPermissionsResult calls this after dispatching.
	 */
	public synchronized void clearRequestPermissionsResult() {
		permissionResultCallbacks.clear();
		actions.clear();
		args.clear();
		callbackIds.clear();
		callbackContexts.clear();
	}

	/**
	 * Every queued entry receives the result whatever its requestCode, and the whole queue is
	 * cleared afterwards, so one registration is served by at most one result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		CallbackContext callbackContext = null;
		for(int i = 0; i < permissionResultCallbacks.size(); i++) {
			CordovaPlugin callback = permissionResultCallbacks.get(i);
			String action = actions.get(i);
			JSONArray jsonArgs = args.get(i);

			// Registrations with a CallbackContext take this branch; the rest use the string callback.
			if (callback instanceof CordovaPlugin && callbackContexts.get(i) != null) {
				callbackContext = callbackContexts.get(i);
				if(callbackContext != null){
					callback.onRequestPermissionsResult(requestCode, permissions, grantResults, action, jsonArgs, callbackContext);
				}
			} else {
				// This branch also covers entries registered with no arguments, where msgCallback
				// and jsonArgs are null; a null plugin entry is skipped.
				String msgCallback = callbackIds.get(i);
				if(callback != null){
					callback.onRequestPermissionsResult(requestCode, permissions, grantResults, action, jsonArgs, msgCallback);
				}
			}

		}
		// The queue is emptied before super passes the result on to Cordova's own permission
		// handling.
		clearRequestPermissionsResult();
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

}
