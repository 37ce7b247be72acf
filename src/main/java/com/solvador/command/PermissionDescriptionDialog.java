package com.solvador.command;

import android.app.AlertDialog;

/**
 * Posted to the UI thread by runRequestPermissionDescription. Builds and shows a non-cancelable
 * alert whose message, title and button text come from MxpBaseProperties; the button gets a
 * PermissionDescriptionOkListener holding this object. It does not check isDestroy before showing.
 */
final class PermissionDescriptionDialog implements Runnable {
	final MxpBaseDelegator delegator;

	PermissionDescriptionDialog(MxpBaseDelegator delegator) {
		this.delegator = delegator;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.delegator.mxp);
		builder.setMessage(MxpBaseProperties.requestPermissionMessageDescription);
		builder.setTitle(MxpBaseProperties.requestPermissionTitleDescription);
		builder.setCancelable(false);
		builder.setPositiveButton(MxpBaseProperties.requestPermissionButtonDescription,
				new PermissionDescriptionOkListener(this));
		builder.create();
		builder.show();
	}
}
