/*
 * Callbacks through which the auto-patch check reports numeric outcome codes.
 */
package com.solvador.command.resourceUpdate;

public abstract interface ResourceUpdateIF {
	public abstract void sendSuccessCallback(int sendCode);
	public abstract void sendFailCallback(int sendCode);	
}
