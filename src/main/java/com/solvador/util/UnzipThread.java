/*
 * Runs on a background thread and unpacks an archive from the temp folder of the app files
 * directory into the web folder under UpdateUtil.storageDir, which is set by an earlier initDirs
 * call.
 */
package com.solvador.util;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;

final class UnzipThread extends Thread {

    private UpdateUtil owner;
    private String dirName;
    private RequestInfo.MessageListener callback;

    UnzipThread(UpdateUtil updateUtil, String filename, RequestInfo.MessageListener mCallback) {
        this.owner = updateUtil;
        this.dirName = filename;
        this.callback = mCallback;
    }

    @Override
    public void run() {

        ZipUtil zipper = new ZipUtil();
        // The archive is always read from the app files directory, while output goes under
        // storageDir; the two match only when the storage type is null or "file".
        File filesDir = owner.getFilesFile(UpdateUtil.tempDirName + File.separator + this.dirName);
        File outputDir = new File(UpdateUtil.storageDir, UpdateUtil.webDirName);

        try {
            zipper.decompress(filesDir, outputDir, this.callback);

        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
            // Only IOException reaches the listener, as onResult(0, -1, "error").
            this.callback.onResult(0, -1, "error");
        }
    }
}
