package com.solvador.command;

import android.app.ProgressDialog;

import com.solvador.util.StringResolver;

final class MxpBaseDelegator$13$2 implements Runnable {
    private MxpBaseDelegator$13 this$1;

    MxpBaseDelegator$13$2(MxpBaseDelegator$13 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void run() {
        this$1.delegator.progress = new ProgressDialog(this$1.delegator.mxp);
        this$1.delegator.progress.setMessage(StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_initializing"));
        this$1.delegator.progress.setCancelable(false);
        this$1.delegator.progress.setCanceledOnTouchOutside(false);
        if (!MxpBaseDelegator.isDestroy) {
            this$1.delegator.progress.show();
        }
    }
}
