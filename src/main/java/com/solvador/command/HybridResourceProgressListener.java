/*
 * Receives index/all progress reports. Each report posts a HybridResourceProgressUpdate to the UI
 * thread. The last report also closes the dialog, records the resource update app version and
 * starts the main page.
 */
package com.solvador.command;

import com.wellevel.mxp.module.comm.callback.RequestInfo;

final class HybridResourceProgressListener implements RequestInfo.MessageListener {
    final HybridResourceInstaller installer;

    HybridResourceProgressListener(HybridResourceInstaller installer) {
        this.installer = installer;
    }

    @Override
    public final void onResult(int index, int all, String type) {
        installer.delegator.mxp.runOnUiThread(new HybridResourceProgressUpdate(this, index, all));
        // Index reaching all marks the last report.
        if (index >= all) {
            if (installer.delegator.progress != null) {
                installer.delegator.progress.dismiss();
            }
            installer.delegator.setResourceUpdateAppVersion();
            installer.delegator.runMainPage();
        }
    }
}
