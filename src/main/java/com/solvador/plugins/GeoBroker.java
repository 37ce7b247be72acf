package com.solvador.plugins;

import org.apache.cordova.CallbackContext;

/**
 * The served geolocation plugin under the name the app's GeoBroker extends, with the error
 * answer that it calls.
 */
public class GeoBroker extends org.apache.cordova.geolocation.GeoBroker {

    /** Answers the call with the position error {code, message}; the call is not kept. */
    public void sendError(int code, String message, CallbackContext callbackContext) {
        // false means the callback is not kept for later answers, so this error ends the call.
        fail(code, message, callbackContext, false);
    }
}
