/*
 * Forwards activity lifecycle events to the activity's MxpAppDelegator. Creation runs a fixed
 * sequence: screen-capture setting, delegator state and root layout, init, splash, update patch,
 * then the first page. Foreground and background start and stop cookie sync. For request code
 * 88990011, an activity result replaces the activity's intent. Create and destroy return false
 * when the activity's intent carries the "webDialogCall" extra, and true otherwise.
 */
package com.solvador.command.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpAppDelegator;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.util.ScreenCaptureUtil;

import java.util.Arrays;

public final class AppLifecyclePlugin extends MXPAppContextPlugin {
	private String logTag;

	@Override
	public boolean onAppCreate(MXPBaseActivity callbackContext, Bundle savedInstanceState) {
		ScreenCaptureUtil.setScreenCapturable(callbackContext);
		callbackContext.prepareR2();

		// The delegator gets the saved state and the root layout before the activity's init,
		// splash loading and page loading run.
		MxpAppDelegator delegator = (MxpAppDelegator)callbackContext.getMxpBaseDelegator();
		delegator.onCreate(savedInstanceState);
		delegator.setRoot(callbackContext.getRootLayout());
		callbackContext.init();
		callbackContext.loadSplashImage();

		// APP Update Module
		callbackContext.initUpdatePatch();

		callbackContext.loadMXPPage();

		// Only the activity the delegator reports as main sets up MxpLogger, and only that
		// activity tears it down again in onAppDestroy.
		if(delegator.isMainActivty()){
			MxpLogger.getInstance().init(context);
		}

		//将字符串转换成char数组
		char ch[] = "Test".toCharArray();

		LogUtil.log("KMJ", "chchch00:" + ch.toString());
		Arrays.fill(ch, ' ');
		LogUtil.log("KMJ", "chchch11:" + ch.toString());

		// An activity opened with the "webDialogCall" extra returns false here and in
		// onAppDestroy; every other activity, including one with no intent, returns true.
		if(callbackContext.getIntent()!=null){
			if(callbackContext.getIntent().hasExtra("webDialogCall")){
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onAppDestroy(MXPBaseActivity callbackContext) {
		MxpAppDelegator delegator = (MxpAppDelegator)callbackContext.getMxpBaseDelegator();
		if(delegator.isMainActivty()){
			MxpLogger.getInstance().onDestroy();
		}

		delegator.onAppDestroy();

		if(callbackContext.getIntent()!=null){
			if(callbackContext.getIntent().hasExtra("webDialogCall")){
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onAppBackground(MXPBaseActivity callbackContext) {
		callbackContext.getMxpBaseDelegator();
		MxpAppDelegator.stopCookieSync();
		return true;
	}

	@Override
	public boolean onAppForeground(MXPBaseActivity callbackContext) {
		MxpAppDelegator delegator = (MxpAppDelegator)callbackContext.getMxpBaseDelegator();
		delegator.onAppForeground();
		MxpAppDelegator.startCookieSync();

		if(callbackContext != null && callbackContext.getAppView() != null) {
			// Pending intent data is passed to the app view only when the root layout is visible
			// at the time the app returns to the foreground.
			if (callbackContext.getRootLayout() != null && callbackContext.getRootLayout().getVisibility() == View.VISIBLE) {
				AppIntentHelper.handleIntentData(callbackContext, callbackContext.getAppView());
			}
		}

		return true;
	}

	@Override
	public boolean onAppIntent(MXPBaseActivity callbackContext, Intent intent) {
		MxpAppDelegator delegator = (MxpAppDelegator)callbackContext.getMxpBaseDelegator();
		delegator.onNewIntent(intent);
		return true;
	}

	@Override
	public boolean onActivityResult(MXPBaseActivity callbackContext, int requestCode, int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 88990011) {
				callbackContext.setIntent(intent);
			}
		} else {
			if(requestCode == 88990011) {
				Intent temp = intent;
				if(temp == null) {
					temp = new Intent();
					temp.setData(Uri.parse("mxp_intent_onactivityresult://"));
				}
				callbackContext.setIntent(temp);
			}
		}

		// Results for every request code, handled or not, still reach the base class.
		return super.onActivityResult(callbackContext, requestCode, resultCode, intent);
	}
}
