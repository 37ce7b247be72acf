package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

/**
 * Handles the confirm dialog's negative, third-label button: dismisses the dialog and reports OK
 * with 3 through the owning task's callback.
 */
final class ConfirmThirdButtonListener
implements DialogInterface.OnClickListener
{
    private ConfirmDialogTask owner;

    ConfirmThirdButtonListener(ConfirmDialogTask o)
    {
        owner = o;
    }

    @Override
    public final void onClick(DialogInterface dlg, int id)
    {
        dlg.dismiss();
        owner.callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.OK, 3));
    }
}
