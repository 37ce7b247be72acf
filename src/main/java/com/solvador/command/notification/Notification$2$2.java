package com.solvador.command.notification;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

final class Notification$2$2
implements DialogInterface.OnClickListener
{
    private Notification$2 owner;

    Notification$2$2(Notification$2 o)
    {
        owner = o;
    }

    @Override
    public final void onClick(DialogInterface dlg, int id)
    {
        dlg.dismiss();
        owner.callbackContext.sendPluginResult(new PluginResult(
                PluginResult.Status.OK, 2));
    }
}
