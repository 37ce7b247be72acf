package com.solvador.command.webdialog;

/**
 * Names shared between the web dialog and its caller.
 */
public final class Constants {

	/** Extra that carries the close callback back to BWebDialog in the dialog's result. */
	public static final String RETURNFIELD = "closeCB";

	/**
	 * Holds names only and is never instantiated.
	 */
	private Constants() {
	}
}
