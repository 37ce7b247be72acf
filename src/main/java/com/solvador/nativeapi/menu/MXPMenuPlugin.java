/*
 * Default menu plugin: the create, prepare and select callbacks ignore the activity, menu and item
 * and return true.
 */
package com.solvador.nativeapi.menu;

import android.view.Menu;
import android.view.MenuItem;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;

public class MXPMenuPlugin extends MXPNativePlugin implements MXPMenuPluginIF {

	/**
	 * The selected MenuItem is never read, so every selection gets the same true result.
	 */
	@Override
	public boolean onMenuSelect( MXPBaseActivity activity, MenuItem item) {
		return true;
	}
	
	@Override
	public boolean onMenuPrepare( MXPBaseActivity activity, Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuCreate( MXPBaseActivity activity, Menu menu) {
		return true;
	}

}
