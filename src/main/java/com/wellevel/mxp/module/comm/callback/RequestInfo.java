/*
 * Carries a request's URL, retry count and timeout, set through the constructor or setters, and
 * groups three callback interfaces. RequestListener reports success, failure, and send and receive
 * progress, each with a data map. MessageListener returns a type, a status code and a text result.
 * SocketListener, implemented by BSocketManagerNew, receives JSON, raw bytes, progress and parsed
 * messages from the socket layer.
 */
package com.wellevel.mxp.module.comm.callback;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestInfo {

	/**
	 * These are null, 0 and 0 when the object is built with the no-argument constructor.
	 */
	private String url;
	private int retryCount;
	private int timeout;

    /* constructors */
    public RequestInfo() {}

    public RequestInfo(String url, int retryCount, int timeout) {
        this.url = url;
        this.retryCount = retryCount;
        this.timeout = timeout;
    }

    /* getters and setters */
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public int getRetryCount() {
        return retryCount;
    }
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
    public int getTimeout() {
        return timeout;
    }
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

	public interface RequestListener {

		void requestSuccessed(HashMap<?,?> data); // success
		void requestFailed(HashMap<?,?> data); // on error
		void requestSendDataSize(HashMap<?,?> data, int current, int total, int type); // progress
		void requestReceiveDataSize(HashMap<?,?> data, int current, int total, int type); // progress

	}

    public interface MessageListener {
        void onResult(int type, int statusCode, String result);
    }

public interface SocketListener {
    void onJsonReceived(JSONObject data);
    void onBytesReceived(byte[] data);                      // receive bytes from server
    void onProgress(int current, int total);                // progress
    void onMessageReceived(JSONObject data);                // receive message
}
}
