package com.solvador.permission;

/**
 * The error a plugin answers with when a permission it needs is denied or turned off.
 */
public enum PermissionError {
    /**
     * Code 1 and this message are what a plugin sends when a permission is missing.
     */
    error(1, "Permission denied");

    private int code;
    private String message;

    PermissionError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }
}
