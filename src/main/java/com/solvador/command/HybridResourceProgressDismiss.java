/*
 * Runnable that closes the delegator's shared progress dialog and clears the field.
 */
package com.solvador.command;

final class HybridResourceProgressDismiss implements Runnable {
    private HybridResourceInstaller installer;

    HybridResourceProgressDismiss(HybridResourceInstaller installer) {
        this.installer = installer;
    }

    @Override
    public final void run() {
        // The null check turns a second run into a no-op.
        if (installer.delegator.progress != null) {
            installer.delegator.progress.dismiss();
            installer.delegator.progress = null;
        }
    }
}
