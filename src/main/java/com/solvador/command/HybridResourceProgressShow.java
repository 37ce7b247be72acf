/*
 * Runnable that builds the delegator's shared progress dialog with the initializing message. The
 * dialog cannot be cancelled by the back key or by a touch outside it, and it is shown unless
 * MxpBaseDelegator.isDestroy is set.
 */
package com.solvador.command;

import android.app.ProgressDialog;

import com.solvador.util.StringResolver;

final class HybridResourceProgressShow implements Runnable {
    private HybridResourceInstaller installer;

    HybridResourceProgressShow(HybridResourceInstaller installer) {
        this.installer = installer;
    }

    @Override
    public final void run() {
        installer.delegator.progress = new ProgressDialog(installer.delegator.mxp);
        installer.delegator.progress.setMessage(StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_initializing"));
        installer.delegator.progress.setCancelable(false);
        installer.delegator.progress.setCanceledOnTouchOutside(false);
        // The dialog is stored even when it is not shown, so updates and dismissal still find it.
        if (!MxpBaseDelegator.isDestroy) {
            installer.delegator.progress.show();
        }
    }
}
