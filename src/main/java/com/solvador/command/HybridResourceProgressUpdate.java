/*
 * Runnable that sets the shared progress dialog to index as a percentage of all. It does nothing
 * when delegator.mxp or the dialog is null.
 */
package com.solvador.command;

final class HybridResourceProgressUpdate implements Runnable {
    private HybridResourceProgressListener listener;
    private int index;
    private int all;

    HybridResourceProgressUpdate(HybridResourceProgressListener listener, int index, int all) {
        this.listener = listener;
        this.index = index;
        this.all = all;
    }

    @Override
    public final void run() {
        if (listener.installer.delegator.mxp != null && listener.installer.delegator.progress != null) {
            listener.installer.delegator.progress.setMax(100);
            // Dividing as doubles keeps fractions; for example, index 3 of all 12 gives 25.
            listener.installer.delegator.progress.setProgress((int) (((double) index / (double) all) * 100));
        }
    }
}
