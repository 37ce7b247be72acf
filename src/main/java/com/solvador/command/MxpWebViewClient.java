package com.solvador.command;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.solvador.MXPApplication;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.log.LogUtil;
import com.solvador.log.profile.ProfileUtil;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MxpWebViewClient extends SystemWebViewClient {
	private static final String TAG = "MXPWebViewClient";

	private MXPBaseActivity activity = null;

	public MxpWebViewClient(final SystemWebViewEngine parentEngine) {
		super(parentEngine);
		if (parentEngine instanceof MXPSystemWebViewEngine) {
			this.activity = (MXPBaseActivity) ((MXPSystemWebViewEngine) parentEngine).getMxpActivity();
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(activity);
		handler.onPageLoadingStart(activity, view, url, favicon);
	}

	/**
	 * Empty body: history updates trigger nothing, not even the base class.
	 */
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// about:blank skips the profile step but still reaches the handler.
		if (!url.equals("about:blank")){
			ProfileUtil.useProfile(view);
		}

		super.onPageFinished(view, url);

		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(activity);
		handler.onPageLoadingFinish(activity, view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		LogUtil.log(TAG, "Engine : onLoadResource [ url = " + url + " ]");

		super.onLoadResource(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The base class is not called, so only the handler sees load errors.
		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(activity);
		handler.onPageLoadingError(activity, view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		MXPNativePluginHandler handler = MXPApplication.getNativePluginHandler(activity);

		// A false answer from the handler cancels navigation by returning true; otherwise the
		// intercept flag makes MXPWebView.isAllowedUrl pass every URL while the base class
		// decides, and is cleared right after.
		if (handler.onPageLink(activity, view, url)) {
			((MXPWebView) view).setIntercepting(true);
			boolean result = super.shouldOverrideUrlLoading(view, url);
			((MXPWebView) view).setIntercepting(false);
			return result;
		} else {
			return true;
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// With the flag set the load proceeds despite the certificate error; otherwise the base
		// class decides.
		if (MxpBaseProperties.allowedUntrustedCertificate) {
			handler.proceed();
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	private String lastUrl;

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

		String requestUrl = request.getUrl().toString();
		if(requestUrl.startsWith("file://")){
			String newUrl = requestUrl.replaceFirst("file://","https://");

			try {
				URL url = new URL(newUrl);
				HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
				String contentType = con.getContentType();
				String mimeType = contentType;
				String encoding = null;
				if (contentType != null) {
					// A header like text/html; charset="UTF-8" yields MIME type "text/html" and
					// encoding UTF-8; the charset match ignores case and quotes are stripped. With
					// no header both stay null.
					String[] parts = contentType.split(";");
					mimeType = parts[0].trim();
					for (int i = 1; i < parts.length; i++) {
						String param = parts[i].trim();
						if (param.regionMatches(true, 0, "charset=", 0, 8)) {
							encoding = param.substring(8).trim().replace("\"", "");
						}
					}
				}

				WebResourceResponse response = new WebResourceResponse(mimeType, encoding, con.getInputStream());
				return response;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.shouldInterceptRequest(view, request);
	}
}
