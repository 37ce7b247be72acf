/*
 * Cordova plugin with one action, retrievePatchInfo, which passes optional headers and body text
 * to AppPatchRequest and sends the server's reply back to JavaScript. It is also the
 * RequestListener for that HTTP request. The outcome therefore arrives in requestSuccessed or
 * requestFailed, and each finds the JavaScript callback through the CallBackManager stored in the
 * params map under "callBackManager". Upload and download progress callbacks do nothing.
 */
package com.solvador.command.appUpdate;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestInfo.RequestListener;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BAppUpdate extends CordovaPlugin implements RequestListener {

	/**
	 * One requester per plugin instance, reused for every retrievePatchInfo call.
	 */
	private AppPatchRequest patchRequester = new AppPatchRequest();
	private String pendingValue;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("BAppUpdate", "execute call, action : " + action + ", data : " + args.toString());

		if (action.equals("retrievePatchInfo")) {
			// The CallBackManager carries this call's callback context through the HTTP layer so
			// the listener methods answer the right JavaScript call.
			CallBackManager callBackManager = new CallBackManager();
			callBackManager.setCallbackContext(callbackContext);
			try {
				JSONObject requestHeaders = null;
				String bodyData = null;
				// The first argument must be a JSON object; a missing or non-object argument
				// throws JSONException, which the catch below sends back as an error.
				JSONObject jsonArg = args.getJSONObject(0);
				if (jsonArg.has("headers")) {
					requestHeaders = jsonArg.getJSONObject("headers");
				}
				if (jsonArg.has("bodyData")) {
					bodyData = jsonArg.getString("bodyData");
				}
				startPatchRequest(requestHeaders, bodyData, callBackManager);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("BAppUpdate", e);
				callbackContext.error(e.getMessage());
			}
			// Returning true tells Cordova the action was accepted; the result arrives later
			// through requestSuccessed or requestFailed, or at once as an error if the
			// arguments could not be read.
			return true;

		} else {
			// Any other action returns false, which Cordova treats as an unknown action.
			return false;
		}
	}

	private void startPatchRequest(JSONObject headers, String bodyData, CallBackManager callBackManager) {
		patchRequester.requestPatchInfo(headers, bodyData, callBackManager, BAppUpdate.this);
	}

	/**
	 * Parses "status" as an int, so text such as "200" becomes 200. When
	 * HttpUtil.isSuccessHttpCode accepts it and a "response" entry exists, the response text is
	 * parsed as a JSON object and passed to the success callback. Text that is not a JSON object
	 * is only reported and logged.
	 */
	@Override
	public void requestSuccessed(HashMap<?, ?> params) {
		int httpStatus;

		if (params.containsKey("status")) {
	        String statusValue = params.get("status").toString();
	        // Integer.parseInt throws NumberFormatException if the status text is not a whole
	        // number.
	        httpStatus = Integer.parseInt(statusValue);

			if (HttpUtil.isSuccessHttpCode(httpStatus)) {
				if (params.containsKey("response")) {
					String respValue = params.get("response").toString();
			        CallbackContext callbackContext = ((CallBackManager) params.get("callBackManager")).getCallbackContext();
			        
			        try {
			            JSONObject resultJsonObj = new JSONObject(respValue);
			            ((CallBackManager) params.get("callBackManager")).getCallbackContext().success(resultJsonObj);
			        } catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log("BAppUpdate", e);
			        }
				}
			}
		}
	}

	/**
	 * Expects both "callBackManager" and the numeric "responseCode" entry that the HTTP manager
	 * sets for every failure.
	 */
	@Override
	public void requestFailed(HashMap<?, ?> params) {
		CallbackContext cc = ((CallBackManager) params.get("callBackManager")).getCallbackContext();
		String statusValue = params.get("responseCode").toString();
        int httpStatus = Integer.parseInt(statusValue);
		
        // The error payload holds only the numeric code; a responseCode of "404" produces
        // {"responseCode":404}.
        JSONObject resultJsonObj = new JSONObject();
        try {
			resultJsonObj.put("responseCode", httpStatus);
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("BAppUpdate", e);
		}
		
	    cc.error(resultJsonObj);
	}

	/**
	 * Progress is not forwarded to JavaScript.
	 */
	@Override
	public void requestSendDataSize(HashMap<?, ?> params, int errode, int sended, int total) {}

	@Override
	public void requestReceiveDataSize(HashMap<?, ?> params, int errode, int readed, int total) {}

}
