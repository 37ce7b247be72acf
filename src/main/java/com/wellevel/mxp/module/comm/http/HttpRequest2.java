package com.wellevel.mxp.module.comm.http;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestCallbacks;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * An HTTP request as the OkHttp bridge sets it up and sends it. The body, download target and
 * asynchronous send each have two names, an older and a newer one: an implementation writes one
 * of the two and the other hands on to it.
 */
public interface HttpRequest2 {

	void setCallbackManager(CallBackManager callbackManager);

	void setRequestHost(String domain, String port);

	void setRequestMethod(String method);

	void setRequestHeader(String key, String value);

	void setRequestHeaders(JSONObject headers);

	void setRequestURL(String url);

	void setRequestURI(String uri);

	void setDefaultTimeOutSeconds(int timeoutSeconds);

	void setUploadFile(String path, String fileName, String key);

	void setUploadFile(String path, String fileName, String key, String mimeType);

	void setUploadFile(int requestId, String path, String fileName, String key, String mimeType);

	void setUploadFiles(ArrayList<String> paths, ArrayList<String> fileNames, ArrayList<String> keys,
			ArrayList<String> mimeTypes);

	void setUploadFiles(int requestId, ArrayList<String> paths, ArrayList<String> fileNames,
			ArrayList<String> keys, ArrayList<String> mimeTypes);

	void setUploadValue(String key, String value);

	void cancel();

	HashMap<String, Object> requestSynchronous();

	/**
	 * Each default hands on to its twin. An implementation must override at least one of
	 * setBodyData and setRequestBody, or a call recurses until StackOverflowError.
	 */
	default void setBodyData(String body) {
		setRequestBody(body);
	}

	default void setRequestBody(String body) {
		setBodyData(body);
	}

	/**
	 * The same rule holds for setDownloadPath and setDownloadTarget.
	 */
	default void setDownloadPath(String path, String fileName) {
		setDownloadTarget(path, fileName);
	}

	default void setDownloadTarget(String path, String fileName) {
		setDownloadPath(path, fileName);
	}

	/**
	 * The same rule holds for the two forms that take a request id.
	 */
	default void setDownloadTarget(int requestId, String path, String fileName) {
		setDownloadTargetWithId(requestId, path, fileName);
	}

	default void setDownloadTargetWithId(int requestId, String path, String fileName) {
		setDownloadTarget(requestId, path, fileName);
	}

	/**
	 * The same rule holds for requestAsynchronous2 and executeAsync.
	 */
	default void requestAsynchronous2(RequestCallbacks.RequestCallback callback) {
		executeAsync(callback);
	}

	default void executeAsync(RequestCallbacks.RequestCallback callback) {
		requestAsynchronous2(callback);
	}
}
