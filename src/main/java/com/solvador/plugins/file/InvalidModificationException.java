package com.solvador.plugins.file;

/**
 * Checked exception that carries only a message.
 */
public class InvalidModificationException extends Exception
{
    private static final long serialVersionUID = 1008122L;

    public InvalidModificationException(String message)
    {
        super(message);
    }
}
