package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

final class Notification$1$2
implements DialogInterface.OnCancelListener
{
    private Notification$1 owner;

    Notification$1$2(Notification$1 o)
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
