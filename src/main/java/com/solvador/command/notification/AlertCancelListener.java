/*
 * Dismisses a cancelled alert and reports OK with 0, the same value the alert's button sends.
 */
package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

final class AlertCancelListener
implements DialogInterface.OnCancelListener
{
    /**
     * Gives access to the callbackContext of the AlertDialogTask that created this listener.
     */
    private AlertDialogTask owner;

    AlertCancelListener(AlertDialogTask o)
    {
        owner = o;
    }

    @Override
    public final void onCancel(DialogInterface dlg)
    {
        dlg.dismiss();
        owner.callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.OK, 0));
    }
}
