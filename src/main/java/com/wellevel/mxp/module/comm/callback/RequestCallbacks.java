package com.wellevel.mxp.module.comm.callback;

/**
 * A key and value sent as a field of a multipart upload, and the callback type of the OkHttp
 * request.
 */
public class RequestCallbacks {

	/** The callbacks of a request: the same four as RequestInfo.RequestListener. */
	public interface RequestCallback extends RequestInfo.RequestListener {
	}

	/**
	 * Key and value are kept as given; neither is checked for null.
	 */
	private final String key;
	private final String value;

	public RequestCallbacks(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
