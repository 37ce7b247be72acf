package com.solvador.command;

final class MxpBaseDelegator$13$1$1 implements Runnable {
    private MxpBaseDelegator$13$1 this$2;
    private int val$index;
    private int val$all;

    MxpBaseDelegator$13$1$1(MxpBaseDelegator$13$1 this$2, int index, int all) {
        this.this$2 = this$2;
        this.val$index = index;
        this.val$all = all;
    }

    @Override
    public final void run() {
        if (this$2.this$1.delegator.mxp != null && this$2.this$1.delegator.progress != null) {
            this$2.this$1.delegator.progress.setMax(100);
            this$2.this$1.delegator.progress.setProgress((int) (((double) val$index / (double) val$all) * 100));
        }
    }
}
