/*
 * Checked exception with only a message, passed unchanged to Exception.
 */
package com.solvador.command.localnotification.exception;

public class NotExistLocalNotification extends Exception {
	private static final long serialVersionUID = 1L;
	
	public NotExistLocalNotification(String msg) {
		super(msg);
	}
	
}
