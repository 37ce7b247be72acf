package com.solvador.command;

final class MxpBaseDelegator$13$3 implements Runnable {
    private MxpBaseDelegator$13 this$1;

    MxpBaseDelegator$13$3(MxpBaseDelegator$13 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void run() {
        if (this$1.delegator.progress != null) {
            this$1.delegator.progress.dismiss();
            this$1.delegator.progress = null;
        }
    }
}
