package com.solvador.nativeapi.menu;

import android.view.Menu;
import android.view.MenuItem;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

/**
 * Menu callbacks. Each one receives the MXPBaseActivity that owns the menu, plus either the Menu
 * or the selected MenuItem.
 */
public interface MXPMenuPluginIF extends MXPNativePluginIF {
	
	/**
	 * Menu selection
	 * @param activity
	 * @param item
	 * @return
	 */
	boolean onMenuSelect( MXPBaseActivity activity, MenuItem item);
	
	
	/**
	 * Menu prepare
	 * @param activity
	 * @param menu
	 * @return
	 */
	boolean onMenuPrepare( MXPBaseActivity activity, Menu menu);
	
	/**
	 * menu create 
	 * @param activity
	 * @param menu
	 * @return
	 */
	boolean onMenuCreate( MXPBaseActivity activity, Menu menu);
}
