/*
 * Holder for one request's callback data: a Cordova CallbackContext, an id, and page function
 * names for success, error, progress and status. Outside code can read and set only the context
 * and the success and error names. The id can be set but only read inside the class, and the
 * progress and status accessors are private, so those two values are reachable only from within
 * the class.
 */
package com.wellevel.mxp.module.comm.bridge;

import org.apache.cordova.CallbackContext;

public class CallBackManager {

	/**
	 * The string fields start as empty strings rather than null, so callers get "" until a setter
	 * runs.
	 */
	private String callbackId = "";
	private CallbackContext callbackContext = null;
	private String successCallback = "";
	private String errorCallback = "";
	private String progressCallback = "";
	private String statusCallback = "";

	private String getCallbackId() {
		return callbackId;
	}

	public final void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}

	public final CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public final void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public final String getSuccessCallback() {
		return successCallback;
	}

	public final void setSuccessCallback(String successCallback) {
		this.successCallback = successCallback;
	}

	public final String getErrorCallback() {
		return errorCallback;
	}

	public final void setErrorCallback(String errorCallback) {
		this.errorCallback = errorCallback;
	}

	private String getProgressCallback() {
		return progressCallback;
	}

	private void setProgressCallback(String progressCallback) {
		this.progressCallback = progressCallback;
	}

	private String getStatusCallback() {
		return statusCallback;
	}

	private void setStatusCallback(String statusCallback) {
		this.statusCallback = statusCallback;
	}

}
