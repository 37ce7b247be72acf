/*
 * Closes the error dialog when its button is pressed and, when the ErrorDialog's finishActivity
 * flag is set, also calls finish() on delegator.mxp.
 */
package com.solvador.command;

import android.content.DialogInterface;

final class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    private ErrorDialog errorDialog;

    ErrorDialogOkListener(ErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (errorDialog.finishActivity) {
            errorDialog.delegator.mxp.finish();
        }
    }
}
