/*
 * Default log handler: init, message write and close ignore their input and return true, writing
 * nothing.
 */
package com.solvador.nativeapi.log;

import com.solvador.nativeapi.MXPNativePlugin;

public class MXPLogPlugin extends MXPNativePlugin implements MXPLogPluginIF {

	@Override
	public boolean onLogInit() {
		return true;
	}

	@Override
	public boolean onLogMessageWrite(String tag, String message) {
		return true;
	}

	@Override
	public boolean onLogClose() {
		return true;
	}

}
