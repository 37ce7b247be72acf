/*
 * Default key plugin: both key callbacks ignore the activity and event and return true.
 */
package com.solvador.nativeapi.keycode;

import android.view.KeyEvent;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;

public class MXPKeyPlugin extends MXPNativePlugin implements MXPKeyPluginIF {

	/**
	 * MXPKeyPluginIF marks this deprecated and points key handling to dispatchKeyEvent.
	 */
	@Override
	public boolean onKeyDown( MXPBaseActivity activity, int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean dispatchKeyEvent( MXPBaseActivity activity, KeyEvent event) {
		return true;
	}

}
