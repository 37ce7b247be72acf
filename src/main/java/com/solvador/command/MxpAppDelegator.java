/*
 * Delegator for the app activity that lets callers install the root layout and main web view,
 * starts and stops CookieSyncManager syncing, and hands resource decryption to
 * ResourceDecryptManager.
 */
package com.solvador.command;

import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import com.solvador.api.PluginManager;
import com.solvador.permission.ResourceDecryptManager;

public class MxpAppDelegator extends MxpBaseDelegator {

	public MxpAppDelegator(final MXPBaseActivity activity) {
		super(activity);
	}

	public final void setRoot(final LinearLayout linearLayout) {
		root = linearLayout;
	}

	public final void setAppView(final MXPWebView webView) {
		appView = webView;
		// Points the plugin manager at this view's Cordova web view so plugin calls go to the view
		// just set.
		PluginManager pm =(PluginManager)appView.getCordovaWebView().getPluginManager();
		pm.setCurrentAppView(appView.getCordovaWebView());
	}

	@Override
	public void setBounds(final boolean bounds) {
		super.setBounds(bounds);
	}

	@Override
	public boolean isBounds() {
		return super.isBounds();
	}

	public static void startCookieSync (){
		CookieSyncManager.getInstance().startSync();
	}

	public static void stopCookieSync (){
		CookieSyncManager.getInstance().stopSync();
	}

	public final String decryptResource(String url, String biz) {
		ResourceDecryptManager deployManager = ResourceDecryptManager.getInstance(super.mxp);
		return deployManager.decryptScript(url, biz);
	}
}
