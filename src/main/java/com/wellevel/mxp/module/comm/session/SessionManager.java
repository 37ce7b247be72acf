/*
 * Static helpers over the WebView's shared CookieManager: read a URL's cookies as a name-to-value
 * map, store cookie strings for a URL's host, clear session cookies, and return the raw cookie
 * header.
 */
package com.wellevel.mxp.module.comm.session;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public final class SessionManager {

	private static final String TAG = "MSessionManager";
	private static CookieManager cookieManager;

	static {
		cookieManager = CookieManager.getInstance();
	}

	/**
	 * Splits the header on ';' and each part on its first '=', trimming both sides; for example,
	 * "a=1; b=x=y; c" gives a=1, b=x=y and c mapped to "". A repeated name keeps its last value,
	 * and a null header gives an empty map.
	 */
	public static HashMap<String, String> parseCookies(String url) {
		String cookie = cookieManager.getCookie(url);
		HashMap<String, String> cookies = new HashMap<String, String>();
		if (cookie != null) {
			String[] arr = cookie.split(";");

			for (String cook : arr) {
				String[] arrOfStr = cook.split("=", 2);
				String key = arrOfStr[0].trim();
				String value = arrOfStr.length > 1 ? arrOfStr[1].trim() : "";
				cookies.put(key, value);
			}
		}
		return cookies;

	}

	public static void setCookies(String url, List<String> cookies) {
		for (String cookie : cookies) {
			try {
				// Cookies are stored under the URL's host only; a malformed URL is reported and
				// logged once per cookie, and the loop continues.
				cookieManager.setCookie(new URL(url).getHost(), cookie);
			} catch (MalformedURLException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
			}
		}

		// Flushes to storage only when the list was non-empty; CookieSyncManager.getInstance
		// throws IllegalStateException unless createInstance has already run.
		if (!cookies.isEmpty())
			CookieSyncManager.getInstance().sync();
	}

	public static void clearSessionCookies() {
		cookieManager.removeSessionCookie();
	}
	
	public static String getCookie(String url) {
		return cookieManager.getCookie(url);
	}

}
