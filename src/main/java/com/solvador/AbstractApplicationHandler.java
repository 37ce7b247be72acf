/*
 * Implements the three application lifecycle callbacks as empty, deprecated methods, so a subclass
 * overrides only the ones it needs.
 */
package com.solvador;

import android.app.Application;
import android.content.res.Configuration;

@Deprecated
public abstract class AbstractApplicationHandler implements ApplicationHandlerIntf
{

	@Override
	@Deprecated
	public void onCreate(Application application)
	{
	}

	@Override
	@Deprecated
	public void onConfigurationChanged(Application application, Configuration newConfig)
	{
	}

	@Override
	@Deprecated
	public void onLowMemory(Application application)
	{
	}

}
