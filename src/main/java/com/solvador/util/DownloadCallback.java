/*
 * Receives the result of one encrypted patch download and moves the update along. A success code
 * starts the next download through owner.downloadPatch, or, after the last archive, starts
 * unpacking from index 0 with decryptAndUnzipPatch. Any other outcome opens the retry dialog. Byte
 * counts are shown as a percentage on the owner's progress bar, posted to the UI thread.
 */
package com.solvador.util;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;

import java.util.HashMap;

import org.json.JSONArray;

final class DownloadCallback implements RequestInfo.RequestListener {

	final ResourceUpdateDialog owner;
    private int currentIndex, index, total;
    private JSONArray array;
    private ResourceUpdateIF ruif;

    DownloadCallback(ResourceUpdateDialog owner, int index, int total, JSONArray array, ResourceUpdateIF ruif) {
        this.owner = owner;
        this.index = index;
        this.total = total;
        this.array = array;
        this.ruif = ruif;
        this.currentIndex = this.index;
    }

	@Override
	public void requestSendDataSize(HashMap<?, ?> params, int currentlyTransferredSize, int totalTransferredSize,
			int contentSize) {
		
	}

	@Override
	public void requestSuccessed(HashMap<?, ?> params) {
		if(params.containsKey("responseCode")) {
			if(HttpUtil.isSuccessHttpCode(Integer.parseInt(params.get("responseCode").toString()))) {
				owner.progressDialog.setProgress(0);
                // With total 3, the callback for index 0 asks for archive 1 and the one for index
                // 1 asks for archive 2; index 2 equals total - 1, so that callback goes on to
                // unpacking.
                if (currentIndex < total - 1) {
                    currentIndex++;
                    owner.downloadPatch(array, currentIndex, total, ruif);
                } else {
                    // A set updating flag, as left by a cancel button, ends the chain here without
                    // unpacking.
                    if(!ResourceUpdateDialog.updating) {
                        owner.decryptAndUnzipPatch(array, 0, total, params, ruif);
                    }
                }
			} else {
				// 2: retry dialog
				owner.buildDialog(2, null, 0, ruif);
			}
		} else {
			owner.buildDialog(2, null, 0, ruif);
		}
	}

	@Override
	public void requestFailed(HashMap<?, ?> params) {
		// A transport failure also offers the retry dialog, the same as a non-success HTTP code.
		owner.buildDialog(2, null, 0, ruif);
	}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> params, final int currentlyTransferredSize, final int totalTransferredSize,
			final int contentSize) {
		
		owner.activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (owner.progressDialog == null) return; // the update ended, and let its dialog go, before this ran
				if (owner.activity != null) {
					owner.progressDialog.setMax(100);
					// Percentage of the archive received so far, e.g. 512 of 2048 bytes gives 25.
					owner.progressDialog.setProgress((int) ((double) totalTransferredSize / contentSize * 100.0));
				} else {
					owner.progressDialog.dismiss();
					owner.progressDialog = null;
				}
			}
		});
	}
}
