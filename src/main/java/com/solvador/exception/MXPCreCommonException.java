/*
 * Checked exception built from a message or a cause; LogUtil.makeDir throws it.
 */
package com.solvador.exception;

public class MXPCreCommonException extends Exception {

	private static final long serialVersionUID = -1146380497187948299L;

	public MXPCreCommonException( String msg ) {
		super( msg );
	}
	
	public MXPCreCommonException( Throwable t ) {
		super( t );
	}
}
