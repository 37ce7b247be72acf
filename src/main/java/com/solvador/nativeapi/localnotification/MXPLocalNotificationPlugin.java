/*
 * Default for a plugin that is both a local notification handler and an app lifecycle handler.
 * Every method ignores its arguments and returns true, both the two notification callbacks and all
 * ten lifecycle callbacks. A subclass can override either group.
 */
package com.solvador.nativeapi.localnotification;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;

public class MXPLocalNotificationPlugin extends MXPNativePlugin implements MXPAppContextPluginIF, MXPLocalNotificationPluginIF {

	/**
	 * Receive takes a plain Context and the received Intent rather than an MXPBaseActivity.
	 */
	@Override
	public boolean onLocalNotificationReceive(Context context, Intent intent) {
		return true;
	}

	/**
	 * Notify gets the activity and an Intent; neither is read here.
	 */
	@Override
	public boolean onLocalNotificationNotify( MXPBaseActivity activity, Intent data) {
		return true;
	}

	/**
	 * The lifecycle callbacks below mirror MXPAppContextPlugin's defaults, each returning true.
	 */
	@Override
	public boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) {
		return true;
	}

	@Override
	public boolean onApplicationCreate(Application application) {
		return true;
	}

	@Override
	public boolean onConfigurationChange(Application application, Configuration newConfig) {
		return true;
	}

	@Override
	public boolean onMemoryLow(Application application) {
		return true;
	}

	@Override
	public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public boolean onAppOrientationChange(MXPBaseActivity activity, Configuration newConfig) {
		return true;
	}

	@Override
	public boolean onAppDestroy(MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppForeground(MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppBackground(MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppIntent(MXPBaseActivity activity, Intent data) {
		return true;
	}

}
