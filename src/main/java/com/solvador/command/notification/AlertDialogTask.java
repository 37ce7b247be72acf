/*
 * Builds and shows a one-button alert on the UI thread; Notification.showAlert posts it with an
 * already resolved title and button text. The OK and cancel listeners both answer through
 * callbackContext with 0.
 */
package com.solvador.command.notification;

import android.app.AlertDialog;

import org.apache.cordova.CallbackContext;

final class AlertDialogTask
implements Runnable
{
    /**
     * Package-visible so the listeners can send the result.
     */
    final CallbackContext callbackContext;
    private Notification notification;
    private String message;
    private String title;
    private String buttonText;

    AlertDialogTask(Notification notification, String m, String t, String bt,
            CallbackContext cc)
    {
    	this.notification = notification;
        message = m;
        title = t;
        buttonText = bt;
        callbackContext = cc;
    }

    @Override
    public final void run()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(notification.cordova.getActivity());
        dlg.setMessage(message);
        dlg.setTitle(title);
        // The back key cannot cancel the dialog, so the button is the usual way to close it.
        dlg.setCancelable(false);
        dlg.setPositiveButton(buttonText,
        new AlertOkListener(this));
        dlg.setOnCancelListener(new AlertCancelListener(this));
        // Nothing is shown while the activity is finishing, or when the web view is null or shows
        // about:blank.
        if (! notification.cordova.getActivity().isFinishing()) {
    		if ((notification.webView == null) || ("about:blank".equals(notification.webView.getUrl()))) {
    			return;
    		} else {
    			dlg.create();
    			dlg.show();
    		}
    	}
    }
}
