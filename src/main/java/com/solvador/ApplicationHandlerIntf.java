/*
 * Declares deprecated callbacks for application creation, configuration change and low memory,
 * added to the native plugin interface it extends.
 */
package com.solvador;

import android.app.Application;
import android.content.res.Configuration;

import com.solvador.nativeapi.MXPNativePluginIF;

@Deprecated
public interface ApplicationHandlerIntf extends MXPNativePluginIF
{
	@Deprecated
	public void onCreate(Application application);
	
	@Deprecated
	public void onConfigurationChanged(Application application,Configuration newConfig);
	
	@Deprecated
	public void onLowMemory(Application application);
}
