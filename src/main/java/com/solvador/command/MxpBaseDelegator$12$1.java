package com.solvador.command;

import android.content.DialogInterface;

import com.solvador.permission.PluginPermission;

final class MxpBaseDelegator$12$1 implements DialogInterface.OnClickListener {
    private MxpBaseDelegator$12 this$1;

    MxpBaseDelegator$12$1(MxpBaseDelegator$12 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this$1.delegator.requestUserPermission(PluginPermission.STORAGE);
    }
}
