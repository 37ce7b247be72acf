/*
 * Checked exception carrying only a message, passed to Exception.
 */
package com.solvador.exception;

public class AdaptationAllowedException extends Exception{
    public AdaptationAllowedException(String msg) {
        super(msg);
    }
}
