/*
 * Overrides the base plugin's alert and confirm entry points to pick localised defaults, then
 * posts a dialog task to the activity's UI thread. The literal string "null" for a title or label
 * selects a default resource key; any other value goes through StringResolver.resolveString. Both
 * methods are synchronized on the plugin instance, but the dialog itself is built later by the
 * posted Runnable.
 */
package com.solvador.command.notification;

import com.solvador.util.StringResolver;

import org.apache.cordova.CallbackContext;

public class Notification extends com.solvador.plugins.Notification {

	@Override
	public synchronized final void showAlert(final String message, final String title,
			final String buttonLabel, final CallbackContext callbackContext) {
		
		String t,bt;
		if ("null".equals(title)) {
			t = StringResolver.getInstance().lookupString("mxp_notification_alert_title");
		} else {
			t = StringResolver.getInstance().resolveString(title);
		}   
		if ("null".equals(buttonLabel)) {
			bt = StringResolver.getInstance().lookupString("mxp_notification_alert_button");
		} else {
			bt = StringResolver.getInstance().resolveString(buttonLabel);
		}
		
		// The message is passed as given; only title and button text are resolved here.
		Runnable runnable = new AlertDialogTask(this, message, t, bt, callbackContext);
		this.cordova.getActivity().runOnUiThread(runnable);
	}

	@Override
	public synchronized final void showConfirm(final String message,
			final String title, final String buttonLabels, final CallbackContext callbackContext) {
		
		String t;
		String[] bt;
		if ("null".equals(title)) {
			t = StringResolver.getInstance().lookupString("mxp_notification_confirm_title");
		} else {
			t = StringResolver.getInstance().resolveString(title);
		}
		// The default labels carry a leading '$', the form that ConfirmDialogTask passes through
		// resolveString when it builds the buttons.
		if ("null".equals(buttonLabels)) {
			bt = new String[] {"$mxp_notification_confirm_button_ok", "$mxp_notification_confirm_button_cancel"};
		} else {
			// One label per comma, e.g. "Yes,No" gives two buttons; split keeps spaces, so "Yes,
			// No" yields " No" as the second label.
			bt = buttonLabels.split(",");
		}
		
		Runnable runnable = new ConfirmDialogTask(this, message, t, bt, callbackContext);
		this.cordova.getActivity().runOnUiThread(runnable);
	}
	
}
