/*
 * Forwards upload progress from RequestBodyWrapper to the owning MOkHttpManager's listener as
 * requestSendDataSize, passing the owner's shared responseData and requestId, which it reads
 * directly as package-visible fields.
 */
package com.wellevel.mxp.module.comm.http;

import com.solvador.log.LogUtil;

final class RequestProgressListener implements RequestBodyWrapper.ProgressListener{

    private MOkHttpManager owner;

    RequestProgressListener(MOkHttpManager listener) {
        this.owner = listener;
    }

    @Override
    public final void onProgress(int bytesWritten, int contentLength) {
        LogUtil.log("MOkHttpManager", "onRequestProgress() : bytesWritten=" + bytesWritten + ", contentLength=" + contentLength);
        this.owner.requestListener.requestSendDataSize(this.owner.responseData, this.owner.requestId, bytesWritten, contentLength);
    }
}
