package com.solvador.command;

import android.content.DialogInterface;

final class MxpBaseDelegator$7$1 implements DialogInterface.OnClickListener {
    private MxpBaseDelegator$7 this$1;

    MxpBaseDelegator$7$1(MxpBaseDelegator$7 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (this$1.finishActivity) {
            this$1.delegator.mxp.finish();
        }
    }
}
