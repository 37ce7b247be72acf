/*
 * Extends Cordova's system WebView engine with an MXPWebView-backed constructor, forward
 * navigation, swapping of the view, and access to the activity through the engine's cordova
 * interface.
 */
package com.solvador.api;

import android.app.Activity;
import android.content.Context;

import com.solvador.command.MXPWebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MXPSystemWebViewEngine extends SystemWebViewEngine {

	public Activity getMxpActivity(){

		return cordova.getActivity();
	}

	public MXPSystemWebViewEngine(Context context, CordovaPreferences preferences) {

		// Builds an MXPWebView for the given context, which is what a later cast of the engine's
		// view to MXPWebView relies on.
		super(new MXPWebView(context), preferences);
	}
	
	public MXPSystemWebViewEngine(SystemWebView webView) {
		
		// This constructor passes null preferences to the parent.
		super(webView,null);
	}
	
	public boolean canGoForward() {
		return webView.canGoForward();
	}

	public void goForward() {
		webView.goForward();
	}
	
	public void setView(SystemWebView webView) {
		
		// Replaces the view that canGoForward and goForward act on.
		this.webView = webView;
	}

	
}
