package com.solvador.command.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The errors StorageAccess answers with, sent to the page as {code, message}.
 */
enum Error {
    INVALID_PARAM(1, "Invalid parameter"),
    NULL_URI(2, "No document was returned"),
    CANCEL(3, "Cancelled by the user"),
    APP_NOT_FOUND(4, "No app can open the document");

    private final int code;
    private final String message;

    Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    JSONObject getError() {
        return getError(null);
    }

    /** With the value that caused the error, when there is one. */
    JSONObject getError(String detail) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            // A detail is appended after a colon. For example, INVALID_PARAM with "uri" gives
            // "Invalid parameter: uri".
            error.put("message", detail == null ? message : message + ": " + detail);
        } catch (JSONException e) {
            // Both keys are fixed and non-null, so a failure here would be a programming error and
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return error;
    }
}
