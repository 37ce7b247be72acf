package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

final class Notification$2$4 implements
		android.content.DialogInterface.OnCancelListener {

	private Notification$2 owner;
	
	Notification$2$4(Notification$2 o) {
		owner = o;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		owner.callbackContext.sendPluginResult(new PluginResult(
				PluginResult.Status.OK, 0));
	}

}
