package com.solvador.command;

import android.app.AlertDialog;

final class MxpBaseDelegator$12 implements Runnable {
	final MxpBaseDelegator delegator;

	MxpBaseDelegator$12(MxpBaseDelegator delegator) {
		this.delegator = delegator;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.delegator.mxp);
		builder.setMessage(MxpBaseProperties.requestPermissionMessageDescription);
		builder.setTitle(MxpBaseProperties.requestPermissionTitleDescription);
		builder.setCancelable(false);
		builder.setPositiveButton(MxpBaseProperties.requestPermissionButtonDescription,
				new MxpBaseDelegator$12$1(this));
		builder.create();
		builder.show();
	}
}
