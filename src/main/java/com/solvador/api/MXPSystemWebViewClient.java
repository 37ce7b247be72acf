/*
 * A Cordova system WebView client for the MXP engine whose one override, the SSL error callback,
 * leaves every decision to the parent class.
 */
package com.solvador.api;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;


import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MXPSystemWebViewClient extends SystemWebViewClient {

	public MXPSystemWebViewClient(SystemWebViewEngine parentEngine) {
		super(parentEngine);

	}

	/* (non-Javadoc)
	 * @see org.apache.cordova.engine.SystemWebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {

		// The error is passed on unchanged, so SSL failures get Cordova's default handling.
		super.onReceivedSslError(view, handler, error);
	}

}
