/*
 * Dismisses a cancelled confirm dialog and reports OK with 0, a value distinct from the 1 to 3
 * that the button listeners send.
 */
package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

final class ConfirmCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	private ConfirmDialogTask owner;
	
	ConfirmCancelListener(ConfirmDialogTask o) {
		owner = o;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		owner.callbackContext.sendPluginResult(new PluginResult(
				PluginResult.Status.OK, 0));
	}

}
