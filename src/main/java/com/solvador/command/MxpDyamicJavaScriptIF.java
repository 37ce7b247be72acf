/*
 * Callback contract for running an action against a given delegator.
 */
package com.solvador.command;

public interface MxpDyamicJavaScriptIF {
	public void execute(final MxpBaseDelegator delegator);
}
