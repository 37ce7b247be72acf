/*
 * Checked exception thrown by MAppComm that carries a numeric error code with its message; codes 1
 * to 5 stand for invalid use, unknown key, bad parameter, unknown error and security failure.
 */
package com.solvador.command.appcomm;

public class AppCommException extends Exception {

	private static final long serialVersionUID = 3117380290724864185L;
	
	public static final int APPCOME_INVALID_USE = 1;
	public static final int APPCOME_INVALID_KEY = 2;
	public static final int APPCOME_INVALID_PARAM = 3;
	public static final int APPCOME_UNKOWN_ERROR = 4;
	public static final int APPCOME_SECURITY_ERROR = 5;

	private int errorCode = -1;

	public AppCommException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
