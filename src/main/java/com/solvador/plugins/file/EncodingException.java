/*
 * Checked exception that carries only a message.
 */
package com.solvador.plugins.file;

public class EncodingException extends Exception
{
    private static final long serialVersionUID = 1008120L;

    public EncodingException(String message) {
        super(message);
    }
}
