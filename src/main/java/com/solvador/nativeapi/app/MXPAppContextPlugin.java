/*
 * Default for the app lifecycle plugin type: every callback of MXPAppContextPluginIF, for activity
 * events and for Application events, ignores its arguments and returns true. A subclass therefore
 * only needs to override the hooks it uses.
 */
package com.solvador.nativeapi.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;

public class MXPAppContextPlugin extends MXPNativePlugin implements MXPAppContextPluginIF {

	@Override
	public boolean onAppCreate( MXPBaseActivity activity, Bundle savedInstanceState) {
		return true;
	}

	@Override
	public boolean onAppDestroy( MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppForeground( MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onAppBackground( MXPBaseActivity activity) {
		return true;
	}

	@Override
	public boolean onActivityResult( MXPBaseActivity activity, int requestCode, int resultCode, Intent data) {
		return true;
	}
	

	@Override
	public boolean onAppOrientationChange( MXPBaseActivity activity, Configuration newConfig) {
		return true;
	}

	@Override
	public boolean onApplicationCreate( Application application) {
		return true;
	}

	@Override
	public boolean onConfigurationChange( Application application, Configuration newConfig) {
		return true;
	}

	@Override
	public boolean onMemoryLow( Application application) {
		return true;
	}

	@Override
	public boolean onAppIntent( MXPBaseActivity activity, Intent data) {
		return true;
	}

	
}
