/*
 * Checked exception built from a message alone, with no cause attached.
 */
package com.solvador.exception;

public class IncongruityTypeException extends Exception {
    public IncongruityTypeException(String msg) {
        super(msg);
    }
}
