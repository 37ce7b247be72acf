package com.solvador.plugins.file;

/**
 * Checked exception that carries only a message.
 */
public class TypeMismatchException extends Exception
{
    private static final long serialVersionUID = 1008124L;

    public TypeMismatchException(String message) {
        super(message);
    }
}
