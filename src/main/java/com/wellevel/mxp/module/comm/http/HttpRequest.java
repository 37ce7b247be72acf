/*
 * Declares the steps for setting up and sending one HTTP request. A caller sets the callback
 * manager, host and port, method, headers, URL or URI, body and timeout. It can also name a
 * download destination or add upload files and form values. It then sends the request with
 * requestSynchronous, which returns a map of results, or with requestAsynchronous, which reports
 * through a RequestListener. The overloads that take uniqueId also pass an integer id with the
 * download or upload, and requestCommCancel is the request's cancel step.
 */
package com.wellevel.mxp.module.comm.http;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * An HTTP request that the comm bridge sets up and sends: target, method, headers and body, a
 * download destination or upload files and values, and the synchronous or asynchronous send.
 */
public interface HttpRequest {

	void setCallbackManager(CallBackManager callbackManager);

	void setRequestHost(String domain, String strPort);

	void setRequestMethod(String mtd);

	void setRequestHeader(String key, String value);

	void setRequestHeaders(JSONObject jsonObject);

	void setRequestURL(String url);

	void setRequestURI(String uri);

	void setBodyData(String value);

	void setDefaultTimeOutSeconds(int timeoutSec);

	void setDownloadDestinationPath(String path, String name);

	void setDownloadDestinationPath(int uniqueId, String path, String name);

	void setUploadFile(String filePath, String fileName, String key);

	void setUploadFile(String filePath, String fileName, String key, String mimeType);

	void setUploadFile(int uniqueId, String filePath, String fileName, String key, String mimeType);

	void setUploadFiles(ArrayList<String> filePathList, ArrayList<String> fileNameList,
			ArrayList<String> fileKeyList, ArrayList<String> mimeTypeList);

	void setUploadFiles(int uniqueId, ArrayList<String> filePathList, ArrayList<String> fileNameList,
			ArrayList<String> fileKeyList, ArrayList<String> mimeTypeList);

	void setUploadValue(String key, String value);

	void requestCommCancel();

	HashMap<String, Object> requestSynchronous();

	void requestAsynchronous(RequestInfo.RequestListener requestListener);
}
