/*
 * Handles web view events for the MXP activity. On creation, each web view is set as the current
 * app view and the delegator is initialised for it. Page start and finish remove the splash at the
 * point set by MxpBaseProperties.splashEndpoint. Page finish also applies log properties, intent
 * data, cookie sync and dynamic script. Load errors redirect to a configured error page, or go
 * back in history when none exists. Link clicks for local APKs, inner pages, sms, tel, geo, mailto
 * and configured external schemes are handled natively and return false.
 */
package com.solvador.command.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpAppDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.webview.MXPWebViewPlugin;
import com.solvador.report.MXPReportHandler;

public final class WebViewPagePlugin extends MXPWebViewPlugin {
	private String viewTag = "MXPMainWebViewPlugin";

	@Override
	public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] webViewArray, WebViewClient[] webViewClientArray, WebChromeClient[] webChromeClientArray) {
		MxpAppDelegator delegator = (MxpAppDelegator)activity.getMxpBaseDelegator();

		// Each web view in turn becomes the current app view before delegator.init(), so the last
		// one in the array remains current afterwards.
		for(int i=0; i<webViewArray.length; i++){
			activity.setCurrentAppView((MXPWebView)webViewArray[i]);
			delegator.init();
		}

		return true;
	}

	@Override
	public boolean onPageLoadingStart(MXPBaseActivity activity, WebView view, String url, Bitmap favicon) {
		LogUtil.log(viewTag, "Engine : onPageStarted [ url = "+url+" ]");

		// Bounds are reset only when the page that started belongs to the activity's current app
		// view, compared by view id.
		if(activity.getAppView()!=null){
			if(activity.getAppView().getId()==view.getId()){
				activity.getMxpBaseDelegator().setBounds(false);
			}
		}

		// With splashEndpoint "start" the splash is removed as soon as any page starts; any other
		// value leaves removal to onPageLoadingFinish.
		if("start".equals(MxpBaseProperties.splashEndpoint)){
			MxpAppDelegator delegator = (MxpAppDelegator)activity.getMxpBaseDelegator();
			if(delegator!=null){
				delegator.removeSplashImage();
			}
		}

		return true;
	}

	@Override
	public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView view, String url){
		MxpAppDelegator delegator = (MxpAppDelegator)activity.getMxpBaseDelegator();

		LogUtil.log(viewTag, "Engine : onPageFinished [ url = "+url+" ]");

		// about:blank skips log properties and intent handling, but cookie sync and the dynamic
		// script still run on every finish.
		if(!url.equals("about:blank")){
			LogUtil.setLogProperties(view);
			AppIntentHelper.handleIntentData(activity, view);
		}

		MxpAppDelegator.startCookieSync();
		delegator.executeDynamicJavaScript();

		if(!"start".equals(MxpBaseProperties.splashEndpoint)){
			delegator.removeSplashImage();
		}

		return true;
	}

	@Override
	public boolean onPageLoadingError(MXPBaseActivity activity, WebView view, int errorCode, String description, String failingUrl) {
		// Failing URLs are lower-cased before the suffix check, so "REPORT.PDF" matches "pdf".
		// Such file links are not treated as page errors, and the method returns true at once.
		String request_file = failingUrl.toLowerCase();
		String file_extensions[] = {"pdf", "txt", "jpg", "png", "gif"};
		boolean isDownableFile = false;

		for (int i = 0; i < file_extensions.length; i++) {
			if (request_file.endsWith(file_extensions[i])) {
				isDownableFile = true;
				LogUtil.log(viewTag, "Chrome client produced error but skip this : " + file_extensions[i] + " + file link");
				break;
			}
		}

		if (isDownableFile) {
			return true;
		}

		MxpAppDelegator delegator = (MxpAppDelegator)activity.getMxpBaseDelegator();

		LogUtil.log(viewTag, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);
		view.stopLoading();
		view.clearView();

		LogUtil.log(viewTag, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);
		final MXPBaseActivity context = delegator.getMxpActivity();
		// checkPageExist is given the configured error page, and its result replaces
		// MxpBaseProperties.errorPage; an empty result means no error page is available.
		String chankChkData = context.getMxpBaseDelegator().checkPageExist(MxpBaseProperties.errorPage);

		MxpBaseProperties.setErrorPage(chankChkData);

		if("".equals(MxpBaseProperties.errorPage)){
			// Below API 26, a tiny page is loaded whose onload runs history.back(), returning to
			// the previous page. The activity's onReceivedError is then called on every API level.
			if(Build.VERSION.SDK_INT < 26){
				view.loadDataWithBaseURL(failingUrl, "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {history.back();} </script></head><body onload='javascript:loadFinish();'></body></html>", "text/html", "utf-8", failingUrl);
			}
			context.onReceivedError(errorCode, description, failingUrl);
		} else {
			// Below API 26, the error page is reached through location.replace inside a loaded
			// stub page; from API 26 it is loaded directly with loadUrl.
			if(Build.VERSION.SDK_INT < 26){
				String message = "<html><head><script type='text/javascript' charset='utf-8'> function loadFinish() {location.replace('" + MxpBaseProperties.errorPage + "')} </script></head><body onload='javascript:loadFinish();'></body></html>";
				view.loadDataWithBaseURL(failingUrl, message, "text/html", "utf-8", failingUrl);
			} else {
				view.loadUrl(MxpBaseProperties.errorPage);
			}
		}

		return true;
	}

	@Override
	public boolean onPageLink(MXPBaseActivity activity, WebView view, String url) {
		if(url.startsWith("file://") && url.endsWith(".apk")){
			LogUtil.log(viewTag, "Detected Android Package Binary : " + url);

			try {
				Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
				mIntent.setDataAndType(Uri.parse(url), FileUtils.getMimeType(url));
				activity.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(viewTag, "Error loading url " + url);
				LogUtil.log(viewTag, e);
			}

			return false;
		} else if(url.startsWith("inner:")){
			url = MxpBaseProperties.changePagePath(url.substring(6));
			activity.loadUrl(url);
			return false;
		} else if(url.startsWith("sms:")){
			try {
				Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));

				activity.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(viewTag, "Error sending email " + url);
				LogUtil.log(viewTag, e);
			}
			return false;
		}

		else if(url.startsWith("tel:")){
			try {
				Intent mIntent = new Intent(android.content.Intent.ACTION_DIAL);
				mIntent.setData(Uri.parse(url));
				activity.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(viewTag, e);
			}
			return false;
		} else if(url.startsWith("geo:")){
			try {
				Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
				mIntent.setData(Uri.parse(url));
				activity.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(viewTag, e);
			}
			return false;
		} else if(url.startsWith("mailto:")){
			try {
				Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
				mIntent.setData(Uri.parse(url));
				activity.startActivity(mIntent);
			} catch (ActivityNotFoundException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(viewTag, e);
			}
			return false;
		} else {
			// The first scheme in externalOpenSchemeList that prefixes the URL opens it externally
			// and ends the loop.
			for(String scheme : MxpBaseProperties.externalOpenSchemeList){
				if(url.startsWith(scheme)){
					try {
						Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
						mIntent.setData(Uri.parse(url));
						activity.startActivity(mIntent);
					} catch (ActivityNotFoundException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log(viewTag, e);
					}
					return false;
				}
			}
		}

		// URLs matching no branch return true.
		return true;
	}
}
