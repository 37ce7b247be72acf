/*
 * Each constant pairs a fixed code, 1 to 3, with a fixed English message. Both are set once by the
 * constructor and are only read afterwards through the two getters.
 */
package com.solvador.command.multiwebview;

/**
 * Errors that BMultiWebview sends to JavaScript as {code, message}.
 */
public enum MMultiError {
    INVALID_PARAMETER(1, "Invalid parameter"),
    NOT_FOUND_WEBVIEW(2, "Webview not found"),
    MALFORMED_URL(3, "Malformed URL");

    private int code;
    private String message;

    MMultiError(int code, String message) {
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
