package com.solvador.plugins.file;

/**
 * Checked exception that carries only a message, with no extra fields.
 */
public class NoModificationAllowedException extends Exception
{
    private static final long serialVersionUID = 1008123L;

    public NoModificationAllowedException(String message)
    {
        super(message);
    }
}
