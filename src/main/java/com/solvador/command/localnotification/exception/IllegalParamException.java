/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.solvador.command.localnotification.exception;

public class IllegalParamException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public IllegalParamException(String msg) {
		super(msg);
	}
	
}
