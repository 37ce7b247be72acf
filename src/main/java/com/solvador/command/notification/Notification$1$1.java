package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

final class Notification$1$1
implements DialogInterface.OnClickListener
{
    private Notification$1 owner;

    Notification$1$1(Notification$1 o)
    {
        owner = o;
    }

    @Override
    public final void onClick(DialogInterface dlg, int id)
    {
        dlg.dismiss();
        owner.callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.OK, 0));
    }
}
