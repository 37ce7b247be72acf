/*
 * Subclasses the plugins NetworkManager with an onReset that does nothing.
 */
package com.solvador.command.network;

public class NetworkManager extends com.solvador.plugins.NetworkManager {
	@Override
	public void onReset() {}
}
