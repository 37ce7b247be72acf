package com.solvador.command;

import android.content.res.AssetFileDescriptor;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.UpdateUtil;
import com.solvador.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class HybridResourceInstaller extends Thread {
	final MxpBaseDelegator delegator;

	HybridResourceInstaller(MxpBaseDelegator delegator) {
		this.delegator = delegator;
	}

	@Override
	public final void run() {
		FileInputStream assetStream = null;
		try {
			ZipUtil zip = new ZipUtil();
			File dest = new File(UpdateUtil.storageDir, UpdateUtil.webDirName);
			
			try {
				HybridResourceProgressListener listener = new HybridResourceProgressListener(this);
				AssetFileDescriptor fd = this.delegator.mxp.getAssets().openFd("www.jet");
				assetStream = fd.createInputStream();
				// count the files in the archive for the progress bar
				ZipInputStream zipis = new ZipInputStream(assetStream);
				// Only non-directory entries are counted. For example, an archive with two folders
				// and five files gives allCount 5, which the listener uses as the progress total.
				int allCount = 0;
				ZipEntry zentry = zipis.getNextEntry();
				while (zentry != null) {
					if (!zentry.isDirectory()) {
						allCount++;
					}
					zentry = zipis.getNextEntry();
				}
				// Only a negative shortfall for the asset's byte length lets the unzip go ahead.
				// Zero or a positive value shows dialog type 4 and installs nothing.
				if (UpdateUtil.spaceShortfall(fd.getLength()) < 0L) {
					// The asset is opened again because the first stream has already been read to
					// its end by the counting pass.
					zip.unzipStream(this.delegator.mxp.getAssets().openFd("www.jet").createInputStream(),
							dest, listener, allCount);
				} else {
					this.delegator.createDialog(4, null, 0, null);
				}
			} catch (Exception e) {
				LogUtil.log("MxpBaseDelegator", "www.jet 파일이 없습니다. ");
				LogUtil.log("MxpBaseDelegator", e);
				if (this.delegator.progress != null) {
					this.delegator.progress.dismiss();
					this.delegator.progress = null;
				}
				this.delegator.mxp.runOnUiThread(new HybridResourceProgressShow(this));
				// copied decides whether the version is promoted and the main page runs. A failed
				// copy leaves the stored versions as they were and shows dialog type 4.
				boolean copied = true;
				try {
					this.delegator.updateUtil.copyAssets("www");
				} catch (IOException e2) {
					copied = false;
					MXPReportHandler.getInstance().reportThrowable(e2);
					LogUtil.log("MxpBaseDelegator", e2);
					this.delegator.createDialog(4, null, 0, null);
				}
				this.delegator.mxp.runOnUiThread(new HybridResourceProgressDismiss(this));
				if (copied) {
					this.delegator.setResourceUpdateAppVersion();
					this.delegator.runMainPage();
				}
			}
		} finally {
			// Only the counting stream is tracked here; it is closed whether the install succeeded
			// or failed.
			if (assetStream != null) {
				try {
					assetStream.close();
				} catch (IOException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log("MxpBaseDelegator", e);
				}
			}
		}
	}
}
