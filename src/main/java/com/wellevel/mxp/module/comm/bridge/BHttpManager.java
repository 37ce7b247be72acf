/*
 * Bridges JavaScript calls from a Cordova web view to native HTTP requests and session cookie
 * storage. execute reads JavaScript callback names from the first two arguments and a request id
 * from the options object in the last argument, then dispatches on the action name. Request
 * actions create an MHttpManager, store it in requestMap under that id, and configure it from the
 * options object in applyRequestOptions. The request is then either sent asynchronously or run
 * synchronously and answered at once. Asynchronous results come back through the plugin's own
 * RequestListener methods or the inner callbackListener, which turn the native result map into
 * JSON and complete the Cordova CallbackContext; progress is pushed as JavaScript calls through
 * the activity, and session actions go straight to SessionManager.
 */
package com.wellevel.mxp.module.comm.bridge;

import com.wellevel.mxp.module.comm.callback.RequestInfo.RequestListener;
import com.wellevel.mxp.module.comm.http.HttpRequest;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the Cordova plugin and the listener used when applyRequestOptions is given the
 * requestAsynchronous type, whereas the request type completes through the inner callbackListener.
 */
public class BHttpManager extends CordovaPlugin implements RequestListener {
    /**
     * execute matches the incoming action string against these names exactly, so matching is
     * case-sensitive.
     */
    private static final String REQUEST_ACTION = "request";
    private static final String REQUEST_SYNC_ACTION = "requestSynchronous";
    private static final String REQUEST_ASYNC_ACTION = "requestAsynchronous";
    private static final String REQUEST_COMM_CANCEL_ACTION = "requestCommCancel";
    private static final String GET_SESSION_ACTION = "getSession";
    private static final String ADD_SESSION_ACTION = "addSession";
    private static final String DELETE_SESSION_ACTION = "deleteSession";
    private String lastRequestId;
    /**
     * Live requests keyed by the reqUniqueId of their options object, so requestCommCancel can
     * find them. A repeated id, or a missing one that becomes the empty string, replaces the
     * earlier entry under that key. The map is null until initialize runs.
     */
    private HashMap<String, HttpRequest> requestMap;
    /**
     * Set in initialize and used to push progress JavaScript into the web view and to get the app
     * files directory, which is the default download and upload path.
     */
    protected MxpActivity activity = null;
    /**
     * Listener for the request action. Unlike the plugin's own callbacks, it forwards header,
     * body, response and status, and it decides between success and error from the status code.
     */
    private RequestListener callbackListener = new RequestListener() {

        @Override
        public void requestSuccessed(final HashMap<?, ?> resultMap) {
            JSONObject jsonObject;
            CallbackContext callbackContext;
            LogUtil.log("BHttpManager", "requestSuccessed(1)");
            try {
                final int responseCode ;
                // The CallBackManager is removed from the caller's map before conversion; its
                // CallbackContext is the one that answers this request.
                callbackContext = ((CallBackManager) resultMap.remove("callBackManager")).getCallbackContext();
                jsonObject = BHttpManager.convertResultMap(resultMap);
                // getInt throws when the map carried no status; the catch then only reports and
                // logs, so no result reaches JavaScript in that case.
                responseCode = jsonObject.getInt("status");
                // A status that HttpUtil accepts resolves the JavaScript success callback with the
                // whole converted object; any other status rejects with just the number.
                if(HttpUtil.isSuccessHttpCode(responseCode)){
                	callbackContext.success(jsonObject);
               }else{
            	   callbackContext.error(responseCode);
               }
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("BHttpManager", e);
            }
        }

        @Override
        public void requestReceiveDataSize(final HashMap<?, ?> resultMap, final int uniqueId, final int sendSize,
                final int totalSize) {
            // The success-callback name, the first execute argument, is used here as the name of a
            // JavaScript function that receives download progress; an empty name turns these calls
            // off.
            String strAsyncRecvCB = ((CallBackManager) resultMap.get("callBackManager")).getSuccessCallback();
            LogUtil.log("BHttpManager", "requestReceiveDataSize(1) : strAsyncRecvCB=" + strAsyncRecvCB);
            if ("".equals(strAsyncRecvCB)) {
                return;
            }

            // Builds a call such as name(512,2048) from the two byte counts and runs it in the web
            // view; the name is inserted exactly as given.
            BHttpManager.this.activity.sendJavascript(strAsyncRecvCB + "(" + sendSize + "," + totalSize + ")");
        }

        @Override
        public void requestSendDataSize(final HashMap<?, ?> resultMap, final int uniqueId, final int sendSize,
                final int totalSize) {
            // Upload progress uses the error-callback name, the second execute argument, as its
            // JavaScript function name.
            String strAsyncRecvCB = ((CallBackManager) resultMap.get("callBackManager")).getErrorCallback();
            LogUtil.log("BHttpManager", "requestSendDataSize(1) : strAsyncRecvCB=" + strAsyncRecvCB + ", uniqueId="
                    + uniqueId + ", sendSize=" + sendSize + ", totalSize=" + totalSize);
            if ("".equals(strAsyncRecvCB)) {
                return;
            }

            BHttpManager.this.activity.sendJavascript(strAsyncRecvCB + "(" + sendSize + "," + totalSize + ")");
        }

        @Override
        public void requestFailed(final HashMap<?, ?> resultMap) {
            JSONObject jsonObject = null;
            try {
                // Failure results get the same header, body, response and status conversion as
                // successes, plus responseCode when the native side supplied one.
                jsonObject = BHttpManager.convertResultMap(resultMap);
                if (resultMap.containsKey("responseCode")) {
                    jsonObject.put("responseCode", resultMap.get("responseCode"));
                }
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("BHttpManager", e);
            } finally {
                // The rejection is sent from finally, so JavaScript is answered even when
                // conversion threw partway.
                final CallbackContext callbackContext = ((CallBackManager) resultMap.get("callBackManager"))
                        .getCallbackContext();
                LogUtil.log("BHttpManager", "requestFailed(1) : jsonObject.toString()=" + jsonObject.toString());
                callbackContext.error(jsonObject);
            }
        }
    };

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        // The cast requires the Cordova host activity to be an MxpActivity; activity and
        // requestMap are both set before super.initialize.
        this.activity = (MxpActivity) cordova.getActivity();
        this.requestMap = new HashMap<String, HttpRequest>();
        super.initialize(cordova, webView);
    }

    /**
     * Turns a native result map into the JSON sent to JavaScript. body and response mirror each
     * other: whichever is present is parsed as a JSON object, kept as a string when that fails,
     * and copied into the other key when that one is null. For example, body {"a":1} with status
     * 200 gives {body:{a:1}, response:{a:1}, status:200}, while body ok gives body and response
     * both "ok". Keys other than header, body, response and status are ignored.
     */
    private static JSONObject convertResultMap(final HashMap<?, ?> resultMap) throws JSONException {
        final JSONObject jResultMap = new JSONObject();

        if (resultMap.containsKey("header")) {
            // The header value must be a map with String keys and values; the casts throw
            // ClassCastException for other types, and that is not caught here.
            final HashMap<?, ?> headerMap = (HashMap<?, ?>) resultMap.get("header");
            final Iterator<?> keys = headerMap.keySet().iterator();

            final JSONObject headerJson = new JSONObject();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                headerJson.put(key, (String) headerMap.get(key));
            }

            LogUtil.log("BHttpManager", "convertResultMap(1) : headerJson=" + headerJson);
            jResultMap.put("header", headerJson);
        }

        if (resultMap.containsKey("body")) {
            if (resultMap.get("body") != null) {
                try {
                    // Only a JSON object parses here; a JSON array or plain text throws
                    // JSONException and is stored as text in the catch.
                    final JSONObject jsonObject = new JSONObject(resultMap.get("body").toString());
                    jResultMap.put("body", jsonObject);
                    if (resultMap.get("response") == null) {
                        jResultMap.put("response", jsonObject);
                    }
                } catch (JSONException e) {
                    jResultMap.put("body", resultMap.get("body").toString());
                    if (resultMap.get("response") == null) {
                        jResultMap.put("response", resultMap.get("body").toString());
                    }
                }

                LogUtil.log("BHttpManager",
                        "convertResultMap(1) : (String)resultMap.get(body)="
                                + (String) resultMap.get("body"));
            }
        }

        // Runs after the body step, so a present response always sets the response key. A present
        // body keeps its own value, because body is filled from response only when it is null.
        if (resultMap.containsKey("response")) {
            try {
                final JSONObject jsonObject = new JSONObject(resultMap.get("response").toString());
                jResultMap.put("response", jsonObject);
                if (resultMap.get("body") == null) {
                    jResultMap.put("body", jsonObject);
                }
            } catch (JSONException e) {
                jResultMap.put("response", resultMap.get("response").toString());
                if (resultMap.get("body") == null) {
                    jResultMap.put("body", resultMap.get("response").toString());
                }
            }
            LogUtil.log("BHttpManager",
                    "convertResultMap(1) : (String)resultMap.get(response)="
                            + (String) resultMap.get("response"));
        }

        if (resultMap.containsKey("status")) {
            // status must be an Integer in the map; any other type throws ClassCastException.
            final int status = (Integer) resultMap.get("status");
            jResultMap.put("status", status);
            LogUtil.log("BHttpManager", "convertResultMap(1) : status=" + status);
        }

        return jResultMap;
    }

    /**
     * Does nothing until initialize has created the map; put replaces any request already stored
     * under the same id.
     */
    private void putRequest(final String requestId, final HttpRequest httpRequest) {
        if (this.requestMap != null) {
            this.requestMap.put(requestId, httpRequest);
        }
    }

    private HttpRequest getRequest(final String requestId) {
        HttpRequest httpRequest = null;
        if (this.requestMap != null) {
            httpRequest = this.requestMap.get(requestId);
        }
        return httpRequest;
    }

    /**
     * Reads reqUniqueId from the options object in the last argument. It returns an empty string
     * when args is empty, when the key is absent, or when the last element is not a JSON object.
     */
    private static String getReqUniqueId(final JSONArray json) {
        String strResult = "";
        try {
            if (json.length() > 0) {
                JSONObject jsonData = json.getJSONObject(json.length() - 1); // the last argument holds the request options
                if (jsonData.has("reqUniqueId")) {
                    strResult = jsonData.getString("reqUniqueId");
                }
            }

        } catch (final JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
            return "";
        }

        return strResult;
    }

    /**
     * Bundles the Cordova context, the two JavaScript callback names from the first two arguments
     * and the request id. It returns null when either of the first two arguments is missing, for
     * example a call whose args hold only a domain.
     */
    private CallBackManager getCallbackManager(final JSONArray json, final CallbackContext callBackContext) {
        CallBackManager callBackManager = new CallBackManager();
        try {
            callBackManager.setCallbackContext(callBackContext);
            callBackManager.setSuccessCallback(json.getString(0));
            callBackManager.setErrorCallback(json.getString(1));
            callBackManager.setCallbackId(getReqUniqueId(json));
            LogUtil.log("BHttpManager", "getCallbackManager : rec callback=" + json.getString(0) + ", send callback="
                    + json.getString(1));
        } catch (final JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
            return null;
        }

        return callBackManager;
    }

    /**
     * Every action builds a fresh MHttpManager and callback manager before dispatch, even actions
     * that send nothing. Returns true once an action is handled, including when it failed and the
     * catch blocks sent the error. An unknown action leaves false, which Cordova reports as an
     * invalid action.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        Boolean bResult = false;

        LogUtil.log("BHttpManager", "execute call, action : " + action + ", data : " + args.toString());

        CallBackManager callBackManager = getCallbackManager(args, callbackContext);
        // Session actions also store this new manager under the request id, so they replace any
        // request already registered with that id.
        HttpRequest httpRequest = new MHttpManager();
        String requestUniqueId = getReqUniqueId(args);

        try {
            // requestAsynchronous is renamed to request here, so both action names reach
            // handleRequest and complete through callbackListener.
            String realAction = action;
            if (action.equals(REQUEST_ASYNC_ACTION)) {
                realAction = REQUEST_ACTION;
            }

            if (realAction.equals(REQUEST_SYNC_ACTION)) {
                bResult = handleRequestSynchronous(realAction, args, callbackContext, callBackManager, httpRequest, requestUniqueId);
            } else if (realAction.equals(REQUEST_ASYNC_ACTION)) {
                bResult = handleRequestAsynchronous(realAction, args, callBackManager, httpRequest, requestUniqueId);
            } else if (realAction.equals(REQUEST_COMM_CANCEL_ACTION)) {
                bResult = cancelRequest(callbackContext, requestUniqueId);
            } else if (realAction.equals(GET_SESSION_ACTION)) {
                bResult = handleGetSession(args, callbackContext, callBackManager, httpRequest, requestUniqueId);
            } else if (realAction.equals(ADD_SESSION_ACTION)) {
                bResult = handleAddSession(args, callbackContext, callBackManager, httpRequest, requestUniqueId);
            } else if (realAction.equals(DELETE_SESSION_ACTION)) {
                bResult = handleDeleteSession(args, callbackContext, callBackManager, httpRequest, requestUniqueId);
            } else if (realAction.equals(REQUEST_ACTION)) {
                bResult = handleRequest(realAction, args, callBackManager, httpRequest, requestUniqueId);
            }
        } catch (final JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
            callbackContext.error(PluginResult.Status.JSON_EXCEPTION.name());
            bResult = true;
        } catch (final ParseException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
            callbackContext.error(PluginResult.Status.ERROR.name());
            bResult = true;
        } catch (final Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
            callbackContext.error(PluginResult.Status.ERROR.name());
            bResult = true;
        }

        return bResult;
    }

    /**
     * Registers the request before applyRequestOptions sends it, so requestCommCancel can find it
     * by id. The result arrives later through callbackListener rather than as the return value.
     */
    private boolean handleRequest(final String action, final JSONArray args, final CallBackManager cbManager, final HttpRequest manager,
            final String strReqUniqueId) {
        LogUtil.log("BHttpManager", "request");
        manager.setCallbackManager(cbManager);
        this.putRequest(strReqUniqueId, manager);
        this.applyRequestOptions(manager, args, action);
        return true;
    }

    private boolean handleDeleteSession(final JSONArray args, final CallbackContext callbackContext, final CallBackManager cbManager,
            final HttpRequest manager, final String strReqUniqueId) throws JSONException {
        LogUtil.log("BHttpManager", "deleteSession");
        manager.setCallbackManager(cbManager);
        this.putRequest(strReqUniqueId, manager);
        // The value is not kept. Reading it only makes a call without a first argument throw,
        // which execute turns into a JSON_EXCEPTION error.
        args.getString(0);
        // Clears every session cookie; no domain is passed on.
        SessionManager.clearSessionCookies();
        callbackContext.success();
        return true;
    }

    private boolean handleAddSession(final JSONArray args, final CallbackContext callbackContext, final CallBackManager cbManager,
            final HttpRequest manager, final String strReqUniqueId) throws JSONException {
        LogUtil.log("BHttpManager", "addSession");
        manager.setCallbackManager(cbManager);
        this.putRequest(strReqUniqueId, manager);
        // Expects a domain string first and an object of cookies second. Only the object's values
        // are kept, so {"k1":"v1","k2":"v2"} becomes the list v1, v2, in the order keys() yields
        // them.
        String domain = args.getString(0);
        JSONObject sessions = args.getJSONObject(1);
        List<String> cookies = new ArrayList<String>();
        Iterator<String> it = sessions.keys();
        while (it.hasNext()) {
            cookies.add(sessions.get(it.next()).toString());
        }
        SessionManager.setCookies(domain, cookies);
        callbackContext.success();
        return true;
    }

    private boolean handleGetSession(final JSONArray args, final CallbackContext callbackContext, final CallBackManager cbManager,
            final HttpRequest manager, final String strReqUniqueId) throws JSONException {
        LogUtil.log("BHttpManager", "getSession");
        manager.setCallbackManager(cbManager);
        this.putRequest(strReqUniqueId, manager);
        String domain = args.getString(0);
        // Copies the cookie map parsed for the domain into a JSON object, which resolves the
        // JavaScript success callback.
        HashMap<String, String> sessions = SessionManager.parseCookies(domain);
        Object[] keys = sessions.keySet().toArray();
        JSONObject sessionObj = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            sessionObj.put(key, sessions.get(key));
        }
        LogUtil.log("BHttpManager", sessionObj);
        callbackContext.success(sessionObj);
        return true;
    }

    /**
     * An unknown id, including an empty id that nothing was stored under, is rejected with the
     * ERROR name. For a found request, only the cancel is issued, and this callback context gets
     * no reply here.
     */
    private boolean cancelRequest(final CallbackContext callbackContext, final String strReqUniqueId) {
        HttpRequest httpRequest = this.getRequest(strReqUniqueId);
        if (httpRequest == null) {
            callbackContext.error(PluginResult.Status.ERROR.name());
            return true;
        }

        httpRequest.requestCommCancel();
        return true;
    }

    /**
     * Takes the same steps as handleRequest, but passes the requestAsynchronous type, so
     * applyRequestOptions sends with the plugin's own listener methods.
     */
    private boolean handleRequestAsynchronous(final String action, final JSONArray args, final CallBackManager cbManager, final HttpRequest manager,
            final String strReqUniqueId) {
        LogUtil.log("BHttpManager", "requestAsynchronous");
        manager.setCallbackManager(cbManager);
        this.putRequest(strReqUniqueId, manager);
        this.applyRequestOptions(manager, args, action);
        return true;
    }

    /**
     * Configures the request without sending it, because applyRequestOptions dispatches nothing
     * for this type. It then blocks on requestSynchronous and answers before returning.
     */
    private boolean handleRequestSynchronous(final String action, final JSONArray args, final CallbackContext callbackContext,
            final CallBackManager cbManager, final HttpRequest manager, final String strReqUniqueId) throws JSONException {
        LogUtil.log("BHttpManager", "requestSynchronous");
        manager.setCallbackManager(cbManager);
        this.putRequest(strReqUniqueId, manager);
        this.applyRequestOptions(manager, args, action);
        // Mirrors what is sent so it can be logged; on failure this same object is the rejection
        // payload.
        final JSONObject jsonObject = new JSONObject();
        final HashMap<String, Object> resultMap = manager.requestSynchronous();
        // The synchronous result is judged by responseCode, not status. A success resolves with
        // the response parsed as a JSON object, or with the raw string when it is not one; any
        // other code rejects with {responseCode: code}.
        final Integer statusCode = (Integer)resultMap.get("responseCode");
        if (HttpUtil.isSuccessHttpCode(statusCode)) {
            final String sResponse = resultMap.get("response").toString();
            try {
                final JSONObject response = new JSONObject(sResponse);
                jsonObject.put("response", response);
                callbackContext.success(response);
            } catch (final JSONException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("BHttpManager", e);
                jsonObject.put("response", sResponse);
                callbackContext.success(sResponse);
            }
        } else {
            jsonObject.put("responseCode", statusCode);
            callbackContext.error(jsonObject);
        }

        LogUtil.log("BHttpManager", jsonObject);
        return true;
    }

    /**
     * The port arrives as a string: 80 by default, the caller's reqHostPort, or -1 when
     * doNotUsePort is true, as built in applyRequestOptions.
     */
    private static void setRequestHost(final HttpRequest httpRequest, final String requestHostDomain, final String strRquestHostPort) {
        httpRequest.setRequestHost(requestHostDomain, strRquestHostPort);
    }

    /**
     * These static helpers forward each setting unchanged to the HttpRequest, so
     * applyRequestOptions has one call per option.
     */
    private static void setRequestMethod(final HttpRequest httpRequest, final String strRequestMethod) {
        httpRequest.setRequestMethod(strRequestMethod);
    }

    private static void setRequestHeader(final HttpRequest httpRequest, final String strRequestHeaderKey, final String strRequestHeaderValue) {
        httpRequest.setRequestHeader(strRequestHeaderKey, strRequestHeaderValue);
    }

    private static void setRequestHeaders(final HttpRequest httpRequest, final JSONObject headerValues) {
        httpRequest.setRequestHeaders(headerValues);
    }

    private static void setRequestURL(final HttpRequest httpRequest, final String strRequestURL) {
        httpRequest.setRequestURL(strRequestURL);
    }

    private static void setRequestURI(final HttpRequest httpRequest, final String strRequestURI) {
        httpRequest.setRequestURI(strRequestURI);
    }

    private static void setBodyData(final HttpRequest httpRequest, final String strBodyData) {
        httpRequest.setBodyData(strBodyData);
    }

    /**
     * Seconds are taken as an int from the timeoutSec option.
     */
    private static void setDefaultTimeOutSeconds(final HttpRequest httpRequest, final int strTimeoutSec) {
        httpRequest.setDefaultTimeOutSeconds(strTimeoutSec);
    }

    private static void setDownloadDestinationPath(final HttpRequest httpRequest, final String strDownLoadPath, final String strDownLoadFileName) {
        httpRequest.setDownloadDestinationPath(strDownLoadPath, strDownLoadFileName);
    }

    /**
     * mimeType may be an empty string, when the key was absent, or null, when it was given as
     * empty, exactly as applyRequestOptions passes it.
     */
    private static void setUploadFile(final HttpRequest httpRequest, final String strUploadFilePath, final String strUploadFileName,
            final String strUploadFileKey, final String strUploadFileMimeType) {
        httpRequest
        .setUploadFile(strUploadFilePath, strUploadFileName, strUploadFileKey, strUploadFileMimeType);
    }

    private static void setUploadValue(final HttpRequest httpRequest, final String strUpLoadValuesKey, final String strUpLoadValuesValue) {
        httpRequest.setUploadValue(strUpLoadValuesKey, strUpLoadValuesValue);
    }

    private static HashMap<String, Object> requestSynchronous(final HttpRequest httpRequest) {
        return httpRequest.requestSynchronous();
    }

    /**
     * Passes the plugin as the listener, so results arrive at requestSuccessed and requestFailed
     * below; requestAsynchronousWithCallback passes callbackListener instead.
     */
    private void requestAsynchronous(final HttpRequest httpRequest) {
        httpRequest.requestAsynchronous(this);
    }

    private void requestAsynchronousWithCallback(final HttpRequest httpRequest) {
        httpRequest.requestAsynchronous(this.callbackListener);
    }

    private static void requestCommCancel(final HttpRequest httpRequest) {
        httpRequest.requestCommCancel();

    }

    /**
     * Failure path when the plugin is the listener: only responseCode, if present, is sent, and
     * header and body are dropped. The rejection sits in finally, so it happens even if building
     * the object threw.
     */
    @Override
    public void requestFailed(final HashMap<?, ?> resultMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (resultMap.containsKey("responseCode")) {
                jsonObject.put("responseCode", resultMap.get("responseCode"));
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
        } finally {
            ((CallBackManager) resultMap.get("callBackManager")).getCallbackContext().error(jsonObject);
        }
    }

    @Override
    public void requestReceiveDataSize(final HashMap<?, ?> resultMap, final int uniqueId, final int sendSize,
            final int totalSize) {
        // Makes the same download-progress call as the inner listener, name(sendSize,totalSize) on
        // the success-callback name, and skips it when the name is empty; this copy does not log.
        String strAsyncRecvCB = ((CallBackManager) resultMap.get("callBackManager")).getSuccessCallback();
        if ("".equals(strAsyncRecvCB)) {
            return;
        }

        this.activity.sendJavascript(strAsyncRecvCB + "(" + sendSize + "," + totalSize + ")");
    }

    @Override
    public void requestSendDataSize(final HashMap<?, ?> resultMap, final int uniqueId, final int sendSize,
            final int totalSize) {
        // Upload progress again uses the error-callback name as the JavaScript function.
        String strAsyncRecvCB = ((CallBackManager) resultMap.get("callBackManager")).getErrorCallback();
        LogUtil.log("BHttpManager", "requestSendDataSize(2) : strAsyncRecvCB=" + strAsyncRecvCB + ", uniqueId="
                + uniqueId + ", sendSize=" + sendSize + ", totalSize=" + totalSize);
        if ("".equals(strAsyncRecvCB)) {
            return;
        }

        this.activity.sendJavascript(strAsyncRecvCB + "(" + sendSize + "," + totalSize + ")");
    }

    /**
     * Resolves success whatever the status, sending only response: first as text, then replaced by
     * the parsed JSON object when the text is one. A map without response resolves with an empty
     * object.
     */
    @Override
    public void requestSuccessed(final HashMap<?, ?> resultMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (resultMap.containsKey("response")) {
                jsonObject.put("response", resultMap.get("response").toString());
                final String strResult = resultMap.get("response").toString();
                try {
                    jsonObject.put("response", new JSONObject(strResult));
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BHttpManager", e);
                    jsonObject.put("response", strResult);
                }
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);
        } finally {
            ((CallBackManager) resultMap.get("callBackManager")).getCallbackContext().success(jsonObject);
        }
    }

    private static HashMap<String,String> loadSession(String domain) {
        return SessionManager.parseCookies(domain);
    }

    private static void saveSession(String domain, List<String> cookies) {
        SessionManager.setCookies(domain, cookies);
    }

    /**
     * The domain argument is not passed on; every session cookie is cleared.
     */
    private static void clearSessions(String domain) {
        SessionManager.clearSessionCookies();
    }

    /**
     * Copies the options object in the last argument onto the request, then dispatches from
     * finally according to requestType. requestAsynchronous sends with the plugin as listener and
     * request sends with callbackListener; requestSynchronous sends nothing, so its caller can run
     * it. A JSONException stops reading the remaining options, and the request is still dispatched
     * with whatever was already set.
     */
    private void applyRequestOptions(HttpRequest httpRequest, final JSONArray args, final String requestType) {
        try {
            final JSONObject jsonData = args.getJSONObject(args.length() - 1); // the last argument holds the request options
            if (jsonData.has("reqHostDomain")) {
                String requestHostDomain = jsonData.getString("reqHostDomain");
                // The port is only applied together with reqHostDomain; a reqHostPort without a
                // domain is ignored.
                String requestPort = "80";
                if (jsonData.has("reqHostPort")) {
                    requestPort = jsonData.getString("reqHostPort");
                }

                if (jsonData.has("doNotUsePort")) {
                    String strDoNotUsePort = jsonData.getString("doNotUsePort");
                    if (strDoNotUsePort != null && !"".equals(strDoNotUsePort)) {
                        // The comparison ignores case, so TRUE or True also select -1; any other
                        // value keeps the chosen port.
                        if ("true".equals(strDoNotUsePort.toLowerCase())) {
                            requestPort = "-1";

                        }
                    }
                }

                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " domain = " + requestHostDomain
                        + " , port : " + requestPort);
                setRequestHost(httpRequest, requestHostDomain, requestPort);
            }

            if (jsonData.has("reqMethod")) {
                String requestMethod = jsonData.getString("reqMethod");
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " method = " + requestMethod);
                setRequestMethod(httpRequest, requestMethod);
            }

            if (jsonData.has("reqHeaderValues")) {
                JSONObject headerValues = jsonData.getJSONObject("reqHeaderValues");
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " reqHeaderValues = " + headerValues.toString());
                // An empty header object is skipped instead of being passed on.
                if (headerValues.length() > 0) {
                    setRequestHeaders(httpRequest, headerValues);
                }
            }

            if (jsonData.has("reqUrl")) {
                String requestURL = jsonData.getString("reqUrl");
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " url = " + requestURL);
                setRequestURL(httpRequest, requestURL);
            }

            if (jsonData.has("reqUri")) {
                String requestURI = jsonData.getString("reqUri");
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " uri = " + requestURI);
                setRequestURI(httpRequest, requestURI);
            }

            if (jsonData.has("bodyData")) {
                Object bodyData = jsonData.get("bodyData");
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " bodyData = " + bodyData.toString());
                // Only string bodies are set; a JSON object, array or number under bodyData is
                // logged but not sent.
                if (bodyData.getClass().equals(String.class)) {
                    setBodyData(httpRequest, jsonData.getString("bodyData"));
                }
            }

            if (jsonData.has("timeoutSec")) {
                // A value that cannot be read as an int throws here and ends option reading,
                // though the request is still dispatched.
                int strTimeoutSec = jsonData.getInt("timeoutSec");
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " timeoutSec = " + strTimeoutSec);
                setDefaultTimeOutSeconds(httpRequest, strTimeoutSec);
            }

            if (jsonData.has("downLoadFilePath")) {
                String strDownLoadFilePath = jsonData.getString("downLoadFilePath");
                String strDownLoadFileName = "";
                // The file name defaults to an empty string when downLoadFileName is absent.
                if (jsonData.has("downLoadFileName")) {
                    strDownLoadFileName = jsonData.getString("downLoadFileName");
                }

                String strDownLoadFilePathDefault = activity.getFilesDir().getPath();
                LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType + " downLoadFilePath = "
                        + strDownLoadFilePath + ", downLoadFileName = " + strDownLoadFileName);
                // Android's getString returns the text null for a JSON null, so that text counts
                // as empty and falls back to the app files directory.
                if (strDownLoadFilePath == null || strDownLoadFilePath.equals("null") || strDownLoadFilePath.equals("")) {
                    strDownLoadFilePath = strDownLoadFilePathDefault;
                }
                setDownloadDestinationPath(httpRequest, strDownLoadFilePath, strDownLoadFileName);
            }

            if (jsonData.has("upLoadFiles")) {
                JSONArray jsonUploadInfo = jsonData.getJSONArray("upLoadFiles");

                if (jsonUploadInfo.length() > 0) {
                    JSONObject jsonUploadTemp;
                    String strUploadFilePath = "";
                    String strUploadFileName = "";
                    String strUploadFileKey = "";
                    String strUploadFileMimeType = "";
                    // Each entry adds one upload file. path and name default to empty and key to
                    // file; mimeType is empty when absent but null when given as an empty string,
                    // so those two cases reach setUploadFile differently.
                    for (int i = 0; i < jsonUploadInfo.length(); i++) {
                        jsonUploadTemp = jsonUploadInfo.getJSONObject(i);
                        if (jsonUploadTemp.has("path")) {
                            strUploadFilePath = jsonUploadTemp.getString("path");
                        } else {
                            strUploadFilePath = "";
                        }

                        if (jsonUploadTemp.has("name")) {
                            strUploadFileName = jsonUploadTemp.getString("name");
                        } else {
                            strUploadFileName = "";
                        }

                        strUploadFileKey = "file";
                        if (jsonUploadTemp.has("key")) {
                            strUploadFileKey = jsonUploadTemp.getString("key");
                        }

                        if (jsonUploadTemp.has("mimeType")) {
                            strUploadFileMimeType = jsonUploadTemp.getString("mimeType");
                            if ("".equals(strUploadFileMimeType)) {
                                strUploadFileMimeType = null;
                            }
                        } else {
                            strUploadFileMimeType = "";
                        }

                        LogUtil.log("BHttpManager", "[DEBUG] Request action=" + requestType
                                + ", upLoadFiles : path = " + strUploadFilePath + ", name = "
                                + strUploadFileName + ", key = " + strUploadFileKey + ", mimeType = "
                                + strUploadFileMimeType);
                        String strDownLoadFilePathDefault = activity.getFilesDir().getPath();
                        // An empty path falls back to the files directory. A path with :// that
                        // does not start with content is converted to a file path, falling back to
                        // the files directory on any error; content URIs and plain paths pass
                        // through unchanged.
                        if (strUploadFilePath == null || strUploadFilePath.equals("null") || strUploadFilePath.equals("")) {
                            strUploadFilePath = strDownLoadFilePathDefault;
                        } else if (strUploadFilePath.contains("://") && !strUploadFilePath.startsWith("content")) {
                            try {
                            	strUploadFilePath = FileUtils.getPathFromUri(strUploadFilePath);
                            } catch (Throwable th) {
                                MXPReportHandler.getInstance().reportThrowable(th);
                                th.printStackTrace();
                                strUploadFilePath = strDownLoadFilePathDefault;
                            }
                        }
                        setUploadFile(httpRequest, strUploadFilePath, strUploadFileName, strUploadFileKey, strUploadFileMimeType);
                    }
                }
            }

            // Each key and value becomes one form value; values go through toString, so numbers
            // and nested objects are sent as their text.
            if (jsonData.has("upLoadValues")) {
                JSONObject jsonUploadValuesInfo = jsonData.getJSONObject("upLoadValues");

                String strUpLoadValuesKey = "";
                String strUpLoadValuesValue = "";

                Iterator<String> keys = jsonUploadValuesInfo.keys();
                while (keys.hasNext()) {
                    strUpLoadValuesKey = keys.next();
                    strUpLoadValuesValue = (jsonUploadValuesInfo.get(strUpLoadValuesKey)).toString();

                    LogUtil.log("BHttpManager", "[DEBUG] Request " + requestType
                            + " upLoadValues : uploadValueKey = " + strUpLoadValuesKey + ", uploadValue = " + strUpLoadValuesValue);
                    setUploadValue(httpRequest, strUpLoadValuesKey, strUpLoadValuesValue);
                }
            }

        } catch (final JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BHttpManager", e);

        } finally {
            // the request is sent even when reading the options failed
            if(requestType.equals(REQUEST_ASYNC_ACTION)) {
                // With the plugin as listener, the result reaches this class's requestSuccessed
                // and requestFailed, which send only response or responseCode.
                httpRequest.requestAsynchronous(this);
            }else if(requestType.equals(REQUEST_ACTION)){
                // callbackListener forwards the full converted result. The requestSynchronous type
                // matches neither branch, because its caller runs the request itself.
                this.requestAsynchronousWithCallback(httpRequest);
            }

        }
    }
}
