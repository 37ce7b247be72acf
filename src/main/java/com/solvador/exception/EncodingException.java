/*
 * Checked exception that carries a single message string and nothing else.
 */
package com.solvador.exception;

public class EncodingException extends Exception {
    public EncodingException(String msg) {
        super(msg);
    }
}
