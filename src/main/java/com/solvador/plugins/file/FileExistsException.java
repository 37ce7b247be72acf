package com.solvador.plugins.file;

/**
 * Checked exception that carries only a message.
 */
public class FileExistsException extends Exception
{
    private static final long serialVersionUID = 1008121L;

    public FileExistsException(String message)
    {
        super(message);
    }
}
