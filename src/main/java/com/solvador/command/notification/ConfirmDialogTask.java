/*
 * Builds a confirm dialog with up to three buttons on the UI thread; Notification.showConfirm
 * creates it with a resolved title and raw button labels. Each button's listener reports its
 * 1-based position, and cancelling reports 0.
 */
package com.solvador.command.notification;

import android.app.AlertDialog;

import com.solvador.util.StringResolver;

import org.apache.cordova.CallbackContext;

final class ConfirmDialogTask
implements Runnable
{
    final CallbackContext callbackContext;
    private Notification notification;
    private String message;
    private String title;
    /**
     * Only the first three entries are used; for {"Yes","No","Later","Skip"} the label "Skip" gets
     * no button.
     */
    private String[] buttons;

    ConfirmDialogTask(Notification notification, String m, String t, String[] bt, CallbackContext cc)
    {
    	this.notification = notification;
        message = m;
        title = t;
        buttons = bt;
        callbackContext = cc;
    }

    @Override
    public final void run() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(
				notification.cordova.getActivity());
		dlg.setMessage(message);
		dlg.setTitle(title);
		dlg.setCancelable(false);
		// Labels map by position, first to positive, second to neutral, third to negative; an
		// empty array gives a dialog with no buttons.
		if (buttons.length > 0) {
			dlg.setPositiveButton(StringResolver.getInstance().resolveString(
					buttons[0]),new ConfirmFirstButtonListener(this));
		}
		if (buttons.length > 1) {
			dlg.setNeutralButton(StringResolver.getInstance().resolveString(
					buttons[1]), new ConfirmSecondButtonListener(this));
		}
		if (buttons.length > 2) {
			dlg.setNegativeButton(StringResolver.getInstance()
					.resolveString(buttons[2]),
			new ConfirmThirdButtonListener(this));
		}
		dlg.setOnCancelListener(new ConfirmCancelListener(this));

		// The dialog is skipped while the activity is finishing.
		if (!notification.cordova.getActivity().isFinishing()) {
			dlg.create();
			dlg.show();
		}
    }
}
