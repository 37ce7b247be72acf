/*
 * Checked exception; the log handlers' remove throws it for non-empty directories.
 */
package com.solvador.exception;

public class InvalidModificationException extends Exception {
    public InvalidModificationException(String msg) {
        super(msg);
    }
}
