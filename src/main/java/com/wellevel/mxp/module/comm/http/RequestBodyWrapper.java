package com.wellevel.mxp.module.comm.http;

import okhttp3.RequestBody;

/**
 * The name the OkHttp request gives the counting upload body.
 */
public class RequestBodyWrapper extends ProgressRequestBody {

	public RequestBodyWrapper(RequestBody body, ProgressListener listener) {
		// Adds nothing; all the counting is done in ProgressRequestBody.
		super(body, listener);
	}
}
