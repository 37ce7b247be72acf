package com.solvador.nativeapi;

import android.content.Context;

/**
 * Base of the native plugins: keeps the context that the plugin handler hands to each plugin.
 */
public abstract class MXPNativePlugin implements MXPNativePluginIF {

	/**
	 * Null until setContext is called.
	 */
	protected Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
