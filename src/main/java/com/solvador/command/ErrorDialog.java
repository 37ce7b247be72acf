/*
 * Shows a modal error alert on the UI thread. The alert is built from a message, a title and one
 * button label, and its positive button gets an ErrorDialogOkListener that is handed this object.
 * If MxpBaseDelegator.isDestroy is set, nothing is shown.
 */
package com.solvador.command;

import android.app.AlertDialog;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

final class ErrorDialog implements Runnable {
	final MxpBaseDelegator delegator;
	private String message;
	private String title;
	private String button;
	final boolean finishActivity;

	ErrorDialog(MxpBaseDelegator delegator, String message, String title, String button,
			boolean finishActivity) {
		this.delegator = delegator;
		this.message = message;
		this.title = title;
		this.button = button;
		this.finishActivity = finishActivity;
	}

	@Override
	public final void run() {
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this.delegator.mxp);
			dlg.setMessage(this.message);
			dlg.setTitle(this.title);
			// The dialog is not cancelable, so the back key cannot close it; the positive button
			// is the only way out.
			dlg.setCancelable(false);
			dlg.setPositiveButton(this.button, new ErrorDialogOkListener(this));
			// The static isDestroy flag is set by onAppDestroy. The show is skipped after that,
			// because the activity is being torn down.
			if (!MxpBaseDelegator.isDestroy) {
				dlg.create();
				dlg.show();
			}
		} catch (Exception e) {
			// Any exception while building or showing the dialog is reported and logged, and then
			// the owning activity is finished.
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("MxpBaseDelegator", e);
			this.delegator.mxp.finish();
		}
	}
}
