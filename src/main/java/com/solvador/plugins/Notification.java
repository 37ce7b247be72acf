package com.solvador.plugins;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The served dialogs plugin under the name the app's Notification extends, with the alert and
 * confirm forms that it overrides: confirm takes its button labels as one comma-separated text.
 */
public class Notification extends org.apache.cordova.dialogs.Notification {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // While the activity is finishing, every action goes to the base plugin unchanged.
        if (cordova.getActivity().isFinishing()) {
            return super.execute(action, args, callbackContext);
        }
        if ("alert".equals(action)) {
            showAlert(args.getString(0), args.getString(1), args.getString(2), callbackContext);
            return true;
        }
        if ("confirm".equals(action)) {
            // The labels are joined here and split again in showConfirm. A label that itself holds
            // a comma therefore becomes two buttons.
            showConfirm(args.getString(0), args.getString(1), labels(args.get(2)), callbackContext);
            return true;
        }
        return super.execute(action, args, callbackContext);
    }

    /** The page sends the labels as an array; older pages send them as one text. */
    private static String labels(Object labels) throws JSONException {
        if (!(labels instanceof JSONArray)) {
            return String.valueOf(labels);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((JSONArray) labels).length(); i++) {
            text.append(i == 0 ? "" : ",").append(((JSONArray) labels).getString(i));
        }
        return text.toString();
    }

    public synchronized void showAlert(String message, String title, String buttonLabel, CallbackContext callbackContext) {
        alert(message, title, buttonLabel, callbackContext);
    }

    public synchronized void showConfirm(String message, String title, String buttonLabels, CallbackContext callbackContext) {
        JSONArray labels = new JSONArray();
        // split drops trailing empty parts: "OK,Cancel," gives two buttons, and "" gives one empty
        // label.
        for (String label : buttonLabels.split(",")) {
            labels.put(label);
        }
        confirm(message, title, labels, callbackContext);
    }
}
