package com.wellevel.mxp.module.comm.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Result callback of MHttpManager.requestAsynchronous: the response map on a completed request,
 * the map with its responseCode on a failed one.
 */
public interface MHttpCallback {

	void onSuccess(Map<String, Object> resultMap);

	void onFailure(HashMap<String, Object> resultMap);
}
