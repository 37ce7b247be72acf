/*
 * Checked exception whose only state is the message given to Exception.
 */
package com.solvador.exception;

public class FileExistsException extends Exception {
    public FileExistsException(String msg) {
        super(msg);
    }
}
