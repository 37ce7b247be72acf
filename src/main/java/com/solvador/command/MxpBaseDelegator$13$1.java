package com.solvador.command;

import com.wellevel.mxp.module.comm.callback.RequestInfo;

final class MxpBaseDelegator$13$1 implements RequestInfo.MessageListener {
    final MxpBaseDelegator$13 this$1;

    MxpBaseDelegator$13$1(MxpBaseDelegator$13 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void onResult(int index, int all, String type) {
        this$1.delegator.mxp.runOnUiThread(new MxpBaseDelegator$13$1$1(this, index, all));
        if (index >= all) {
            if (this$1.delegator.progress != null) {
                this$1.delegator.progress.dismiss();
            }
            this$1.delegator.setResourceUpdateAppVersion();
            this$1.delegator.runMainPage();
        }
    }
}
