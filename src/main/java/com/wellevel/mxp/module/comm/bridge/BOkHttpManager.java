/*
 * Bridges JavaScript calls from a Cordova web view to an HTTP client and to the SessionManager
 * cookie store. execute builds a CallBackManager from the first two strings in data and the id
 * from the last option object. It then creates a fresh MOkHttpManager for each call and stores it
 * in requestMap under that id, so requestCommCancel can find it later. applyRequestParams copies
 * the options onto the request and, for the two asynchronous actions, starts it with either this
 * plugin or callbackListener as the RequestCallback. Those callbacks answer the stored
 * CallbackContext and push progress to JavaScript through sendJavascript. initialize must run
 * before execute, because it sets activity and creates the map.
 */
package com.wellevel.mxp.module.comm.bridge;

import com.wellevel.mxp.module.comm.callback.RequestCallbacks;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.wellevel.mxp.module.comm.http.HttpRequest2;
import com.wellevel.mxp.module.comm.http.MOkHttpManager;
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
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements RequestCallback itself so that requestAsynchronous can pass the plugin as
 * the callback, while the inner callbackListener serves the plain request action. The two differ
 * in the JSON sent back on success.
 */
public class BOkHttpManager extends CordovaPlugin implements RequestCallbacks.RequestCallback {
    /**
     * execute compares the incoming action with these strings using equals. An action matching
     * none of them makes execute return false, which Cordova treats as an unknown action.
     */
    private final static String ACTION_REQUEST = "request";
    private final static String ACTION_REQUEST_SYNCHRONOUS = "requestSynchronous";
    private final static String ACTION_REQUEST_ASYNCHRONOUS = "requestAsynchronous";
    private final static String ACTION_REQUEST_COMM_CANCEL = "requestCommCancel";
    private final static String ACTION_GET_SESSION = "getSession";
    private final static String ACTION_ADD_SESSION = "addSession";
    private final static String ACTION_DELETE_SESSION = "deleteSession";

    /**
     * Maps each reqUniqueId to the latest request object created for it. A repeated id replaces
     * the earlier entry, so cancel reaches only the newest one. The map is null until initialize
     * runs, which is why putRequest and getRequest check it.
     */
    private HashMap<String, HttpRequest2> requestMap;

    /**
     * Supplies the app files directory used as the default transfer path and the sendJavascript
     * calls for progress. initialize casts the Cordova activity to MxpActivity, so any other
     * activity type throws ClassCastException there.
     */
    protected MxpActivity activity = null;

    private String pendingUniqueId;

    public BOkHttpManager() {
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.activity = (MxpActivity) cordova.getActivity();
        // A new map is created on every initialize, so requests stored before it can no longer be
        // cancelled.
        requestMap = new HashMap<String, HttpRequest2>();
        super.initialize(cordova, webView);
    }

    /**
     * Converts the header, body and status entries of a result map to JSON.
     */
    private static JSONObject convertResultMap2(HashMap<?, ?> resultMap) throws JSONException {
        // Only keys present in the result map are copied, so a map holding just status 200 and
        // body "ok" becomes {"body":"ok","status":200} with no header field. Values are cast
        // directly: header to a String map, body to String and status to Integer. Any other type
        // throws ClassCastException, which is not a JSONException.
        JSONObject resultJson = new JSONObject();
        if (resultMap.containsKey("header")) {
            HashMap<String, String> headerMap = (HashMap<String, String>) resultMap.get("header");
            Set<String> headerSet = headerMap.keySet();
            Iterator<String> headerIter = headerSet.iterator();
            JSONObject headerJson = new JSONObject();
            String key;
            while (headerIter.hasNext()) {
                key = headerIter.next();
                headerJson.put(key, headerMap.get(key));
            }
            LogUtil.log("BOkHttpManager", "convertResultMap(1) : headerJson=" + headerJson);
            resultJson.put("header", headerJson);
        }
        if (resultMap.containsKey("body")) {
            resultJson.put("body", (String) resultMap.get("body"));
            LogUtil.log("BOkHttpManager", "convertResultMap(1) : (String)resultMap.get(body)=" + (String) resultMap.get("body"));
        }
        if (resultMap.containsKey("status")) {
            int responseCode = (Integer) resultMap.get("status");
            resultJson.put("status", responseCode);
            LogUtil.log("BOkHttpManager", "convertResultMap(1) : status=" + responseCode);
        }
        return resultJson;
    }

    /**
     * Before initialize the request is silently not stored.
     */
    private void putRequest(String uniqueId, HttpRequest2 request) {
        if (requestMap != null) {
            requestMap.put(uniqueId, request);
        }
    }

    private HttpRequest2 getRequest(String uniqueId) {
        return requestMap != null ? requestMap.get(uniqueId) : null;
    }

    /**
     * Reads reqUniqueId from the options object expected as the last element of data. For
     * ["onRecv","onSend",{"reqUniqueId":"r1"}] it returns "r1". Empty data or an object without
     * the key yields "". A last element that is not an object also yields "", with the JSON error
     * only reported and logged.
     */
    private static String getUniqueId(JSONArray data) {
        String requestUniqueId = "";
        try {
            // index = data.length()-1 item contains all options like
            // reqHeaderValues, reqHostDomain, upLoadFiles, downLoadFilePath,
            // reqUniqueId ...
            if (data.length() > 0) {
                JSONObject postData = data.getJSONObject(data.length() - 1);
                if (postData.has("reqUniqueId")) {
                    requestUniqueId = postData.getString("reqUniqueId");
                }
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
        }
        return requestUniqueId;
    }

    /**
     * data[0] is stored as the success callback and later used as the name of the receive-progress
     * JavaScript function. data[1] is stored as the error callback and used as the send-progress
     * function name. If either entry cannot be read, null is returned and passed on to the action
     * handlers unchanged.
     */
    private CallBackManager getCallbackManager(JSONArray data,
                                               CallbackContext callbackContext) {
        String requestUniqueId = "";
        CallBackManager callbackManager = new CallBackManager();
        try {
            callbackManager.setCallbackContext(callbackContext);
            callbackManager.setSuccessCallback(data.getString(0));
            callbackManager.setErrorCallback(data.getString(1));
            requestUniqueId = getUniqueId(data);
            callbackManager.setCallbackId(requestUniqueId);
            LogUtil.log("BOkHttpManager", "getCallbackManager : rec callback=" + data.getString(0) + ", send callback=" + data.getString(1));
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
            return null;
        }
        return callbackManager;
    }

    @Override
    public boolean execute(String action, JSONArray data,
                           CallbackContext callbackContext) throws JSONException {
        LogUtil.log("BOkHttpManager", "execute call, action : " + action + ", data : " + data.toString());
        String requestUniqueId = "";
        // A callback manager and a new MOkHttpManager are built for every action, including cancel
        // and the session actions that send nothing.
        CallBackManager callbackManager = getCallbackManager(data, callbackContext);
        HttpRequest2 request = new MOkHttpManager();
        requestUniqueId = getUniqueId(data);
        try {
            // Each handler returns true once it has taken the call; only an action matching no
            // constant falls through to false.
            if (action.equals(ACTION_REQUEST_SYNCHRONOUS)) {
                return requestSynchronous(action, data, callbackContext, callbackManager, request, requestUniqueId);
            } else if (action.equals(ACTION_REQUEST_ASYNCHRONOUS)) {
                return requestAsynchronous(action, data, callbackManager, request, requestUniqueId);
            } else if (action.equals(ACTION_REQUEST_COMM_CANCEL)) {
                return cancelRequest(callbackContext, requestUniqueId);
            } else if (action.equals(ACTION_GET_SESSION)) {
                return getSession(data, callbackContext, callbackManager, request, requestUniqueId);
            } else if (action.equals(ACTION_ADD_SESSION)) {
                return addSession(data, callbackContext, callbackManager, request, requestUniqueId);
            } else if (action.equals(ACTION_DELETE_SESSION)) {
                return deleteSession(data, callbackContext, callbackManager, request, requestUniqueId);
            } else if (action.equals(ACTION_REQUEST)) {
                return handleRequest(action, data, callbackManager, request, requestUniqueId);
            }
            return false;
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
            callbackContext
                    .error(PluginResult.Status.JSON_EXCEPTION.name());
            return true;
        } catch (ParseException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
            callbackContext
                    .error(PluginResult.Status.ERROR.name());
            return true;
        } catch (Exception e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
            callbackContext
                    .error(PluginResult.Status.ERROR.name());
            return true;
        }
    }

    /**
     * Takes the same steps as requestAsynchronous, but applyRequestParams starts this request with
     * callbackListener. That listener's success reply holds header, body and status instead of a
     * single response field. Nothing is sent on callbackContext here; the result arrives later
     * through the listener.
     */
    private boolean handleRequest(String action, JSONArray data, CallBackManager callbackManager, HttpRequest2 request, String requestUniqueId) {
        LogUtil.log("BOkHttpManager", "request");
        request.setCallbackManager(callbackManager);
        putRequest(requestUniqueId, request);
        applyRequestParams(request, data, action);
        return true;
    }

    /**
     * clearSessionCookies takes no argument, so it clears stored session cookies whatever data[0]
     * holds. data[0] must still be present, or the JSONException goes to execute's handler.
     * Success is answered at once with no payload.
     */
    private boolean deleteSession(JSONArray data, CallbackContext callbackContext, CallBackManager callbackManager, HttpRequest2 request, String requestUniqueId) throws JSONException {
        LogUtil.log("BOkHttpManager", "deleteSession");
        request.setCallbackManager(callbackManager);
        putRequest(requestUniqueId, request);
        String uniqueId = data.getString(0);
        SessionManager.clearSessionCookies();
        callbackContext.success();
        return true;
    }

    /**
     * data[0] is the key the cookies are stored under, and data[1] is an object whose values
     * become cookie strings while its names are dropped. For {"a":"JSESSIONID=x","b":7} the list
     * is ["JSESSIONID=x","7"], in the order keys() returns them.
     */
    private boolean addSession(JSONArray data, CallbackContext callbackContext, CallBackManager callbackManager, HttpRequest2 request, String requestUniqueId) throws JSONException {
        LogUtil.log("BOkHttpManager", "addSession");
        request.setCallbackManager(callbackManager);
        putRequest(requestUniqueId, request);
        String uniqueId = data.getString(0);
        JSONObject sessionValues = data.getJSONObject(1);
        List<String> cookieList = new ArrayList<String>();
        Iterator<String> valueItr = sessionValues.keys();
        while (valueItr.hasNext()) {
            String name = valueItr.next();
            String value = sessionValues.get(name).toString();
            cookieList.add(value);
        }
        SessionManager.setCookies(uniqueId, cookieList);
        callbackContext.success();
        return true;
    }

    /**
     * Returns the parsed cookies stored under data[0] as a flat JSON object mapping each name to
     * its string value.
     */
    private boolean getSession(JSONArray data, CallbackContext callbackContext, CallBackManager callbackManager, HttpRequest2 request, String requestUniqueId) throws JSONException {
        LogUtil.log("BOkHttpManager", "getSession");
        request.setCallbackManager(callbackManager);
        putRequest(requestUniqueId, request);
        String uniqueId = data.getString(0);
        HashMap<String, String> returnMap = SessionManager.parseCookies(uniqueId);
        Set<String> valueSet = returnMap.keySet();
        Object[] keyArray = valueSet.toArray();
        JSONObject result = new JSONObject();
        for (int i = 0; i < keyArray.length; i++) {
            result.put((String) keyArray[i], returnMap.get(keyArray[i]));
        }
        // only the keys are logged, session values stay out of the log
        LogUtil.log("BOkHttpManager", "getSession : keys=" + valueSet);
        callbackContext.success(result);
        return true;
    }

    /**
     * Looks the id up in requestMap. An unknown or empty id, or a call made before initialize, is
     * answered with ERROR. When a request is found, only cancel() is called and no result is sent
     * on this call's callbackContext.
     */
    private boolean cancelRequest(CallbackContext callbackContext, String requestUniqueId) {
        HttpRequest2 cancelRequest = null;
        if (requestMap != null) {
            cancelRequest = requestMap.get(requestUniqueId);
        }
        if (cancelRequest == null) {
            callbackContext
                    .error(PluginResult.Status.ERROR.name());
            return true;
        }
        cancelRequest.cancel();
        return true;
    }

    /**
     * applyRequestParams copies the options and starts the request with this plugin as callback.
     * The reply therefore comes from requestSuccessed or requestFailed below, as a response field.
     */
    private boolean requestAsynchronous(String action, JSONArray data, CallBackManager callbackManager, HttpRequest2 request, String requestUniqueId) {
        LogUtil.log("BOkHttpManager", "requestAsynchronous");
        request.setCallbackManager(callbackManager);
        putRequest(requestUniqueId, request);
        applyRequestParams(request, data, action);
        return true;
    }

    /**
     * Blocks until request.requestSynchronous returns, because applyRequestParams starts no send
     * for this action.
     */
    private boolean requestSynchronous(String action, JSONArray data, CallbackContext callbackContext, CallBackManager callbackManager, HttpRequest2 request, String requestUniqueId) throws JSONException {
        LogUtil.log("BOkHttpManager", "requestSynchronous");
        request.setCallbackManager(callbackManager);
        putRequest(requestUniqueId, request);
        applyRequestParams(request, data, action);
        // resultObj mirrors what is sent back and is used only for the log line at the end.
        JSONObject resultObj = new JSONObject();
        HashMap<String, Object> resultMap = request.requestSynchronous();
        // Takes the code from "status" when that key exists, otherwise from "responseCode".
        Integer responseCode = (Integer) resultMap.get(resultMap.containsKey("status") ? "status" : "responseCode");
        // On a success code the body is parsed as a JSON object. A body such as "[1,2]" or plain
        // text fails that parse and is sent as the raw string, with the parse error still
        // reported. A failing code such as 404 is answered with {"responseCode":404}.
        if (HttpUtil.isSuccessHttpCode(responseCode)) {
            String responseStr = resultMap.get("body").toString();
            try {
                JSONObject response = new JSONObject(responseStr);
                resultObj.put("response", response);
                callbackContext.success(response);
            } catch (JSONException e) {
                MXPReportHandler.getInstance().report(e);
                LogUtil.log("BOkHttpManager", e);
                resultObj.put("response", responseStr);
                callbackContext.success(responseStr);
            }
        } else {
            resultObj.put("responseCode", responseCode);
            callbackContext.error(resultObj);
        }
        LogUtil.log("BOkHttpManager", resultObj);
        return true;
    }

    /**
     * Set Host device IP address and port to HttpRequest
     *
     * @param httpRequest
     * @param domain      - String of Host device IP address
     * @param port        - String of port number
     */
    private static void applyRequestHost(HttpRequest2 httpRequest, String domain, String port) {
        httpRequest.setRequestHost(domain, port);
    }

    /**
     * Set request method to HttpRequest
     *
     * @param httpRequest
     * @param method      - Request Method
     */
    private static void applyRequestMethod(HttpRequest2 httpRequest, String method) {
        httpRequest.setRequestMethod(method);
    }

    /**
     * Set Headers to HttpRequest
     *
     * @param httpRequest
     * @param headerKey   - String of header key such as Content-Type
     * @param headerValue - String of header value such as application/json
     */
    private static void applyRequestHeader(HttpRequest2 httpRequest, String headerKey, String headerValue) {
        httpRequest.setRequestHeader(headerKey, headerValue);
    }

    /**
     * Set Headers to HttpRequest
     *
     * @param httpRequest
     * @param jsonHeaderValues
     */
    private static void applyRequestHeaders(HttpRequest2 httpRequest, JSONObject jsonHeaderValues) {
        httpRequest.setRequestHeaders(jsonHeaderValues);
    }

    /**
     * Set URL to HttpRequest
     *
     * @param httpRequest
     * @param url
     */
    private static void applyRequestUrl(HttpRequest2 httpRequest, String url) {
        httpRequest.setRequestURL(url);
    }

    /**
     * Set URI to HttpRequest
     *
     * @param httpRequest
     * @param uri
     */
    private static void applyRequestUri(HttpRequest2 httpRequest, String uri) {
        httpRequest.setRequestURI(uri);
    }

    /**
     * Set data in body part of the request
     *
     * @param httpRequest
     * @param bodyData
     */
    private static void applyBodyData(HttpRequest2 httpRequest, String bodyData) {
        httpRequest.setBodyData(bodyData);
    }

    /**
     * Set time out value to HttpRequest
     *
     * @param httpRequest
     * @param timeoutSec
     */
    private static void applyTimeout(HttpRequest2 httpRequest, int timeoutSec) {
        httpRequest.setDefaultTimeOutSeconds(timeoutSec);
    }

    /**
     * Set the download file information for HTTPRequest
     *
     * @param httpRequest
     * @param downLoadFilePath
     * @param downLoadFileName
     */
    private static void applyDownloadFile(HttpRequest2 httpRequest, String downLoadFilePath, String downLoadFileName) {
        httpRequest.setDownloadPath(downLoadFilePath, downLoadFileName);
    }

    /**
     * Set the upload file information for HTTPRequest
     *
     * @param httpRequest
     * @param upLoadFilePath - String of file path
     * @param upLoadFileName - String of file name
     * @param fieldKey       http multipart form field name
     * @param mimeType       file mimetype
     */
    private static void applyUploadFile(HttpRequest2 httpRequest, String upLoadFilePath, String upLoadFileName, String fieldKey, String mimeType) {
        httpRequest.setUploadFile(upLoadFilePath, upLoadFileName, fieldKey, mimeType);
    }

    /**
     * Set the upload values information for HTTPRequest
     *
     * @param httpRequest
     * @param uploadRequestValueKey - String of request value name
     * @param uploadRequestValue    - String of request value
     */
    private static void applyUploadValue(HttpRequest2 httpRequest, String uploadRequestValueKey, String uploadRequestValue) {
        httpRequest.setUploadValue(uploadRequestValueKey, uploadRequestValue);
    }

    /**
     * Send the request synchronously
     *
     * @param httpRequest
     * @return result map of the request
     */
    private static HashMap<String, Object> sendSynchronous(HttpRequest2 httpRequest) {
        return httpRequest.requestSynchronous();
    }

    private void registerAsyncCallback(HttpRequest2 httpRequest) {
        // Passing this routes the callbacks to the plugin's own handlers, which reply with a
        // single response field.
        httpRequest.requestAsynchronous2(this);
    }

    private void registerListener(HttpRequest2 httpRequest) {
        // callbackListener replies with the converted header, body and status map instead.
        httpRequest.requestAsynchronous2(callbackListener);
    }

    private static void stopRequest(HttpRequest2 httpRequest) {
        httpRequest.cancel();
    }

    /**
     * @brief Get Session Key Values List
     * @param domain
     * @return Session Key Values in Hash Map
     */
    private static HashMap<String, String> getSessionValues(String domain) {
        return SessionManager.parseCookies(domain);
    }

    /**
     * @brief Add Session Key Values List
     * @param domain
     * @param sessionRequestValueList - List of session values
     */
    private static void storeSession(String domain, List<String> sessionRequestValueList) {
        SessionManager.setCookies(domain, sessionRequestValueList);
    }

    /**
     * @brief Clear Session Key Values List
     * @param domain
     */
    private static void clearSession(String domain) {
        SessionManager.clearSessionCookies();
    }

    /**
     * Applies the options of the last element of data to the request and then sends it
     * according to the action.
     */
    private void applyRequestParams(HttpRequest2 httpRequest, JSONArray data, String action) {
        // Options are applied in a fixed order. A JSONException stops at the first bad option and
        // leaves those already applied in place. The finally block still starts the request for
        // the asynchronous and request actions, even when data is empty and getJSONObject(-1)
        // fails. For requestSynchronous nothing is started here.
        try {
            // index = data.length()-1 item contains all options like
            // reqHeaderValues, reqHostDomain, upLoadFiles, downLoadFilePath,
            // reqUniqueId ...
            JSONObject postData = data.getJSONObject(data.length() - 1);

            if (postData.has("reqHostDomain")) {
                String domain = postData.getString("reqHostDomain");
                String port = "80";
                if (postData.has("reqHostPort")) {
                    port = postData.getString("reqHostPort");
                }
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " domain = " + domain + " , port : " + port);
                applyRequestHost(httpRequest, domain, port);
            }
            if (postData.has("reqMethod")) {
                String method = postData.getString("reqMethod");
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " method = " + method);
                applyRequestMethod(httpRequest, method);
            }

            if (postData.has("reqHeaderValues")) {
                JSONObject headerValues = postData.getJSONObject("reqHeaderValues");
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " reqHeaderValues = " + headerValues.toString());

                // An empty header object is skipped, so setRequestHeaders is called only with at
                // least one header.
                if (headerValues.length() > 0) {
                    applyRequestHeaders(httpRequest, headerValues);
                }
            }
            if (postData.has("reqUrl")) {
                String url = postData.getString("reqUrl");
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " url = " + url);
                applyRequestUrl(httpRequest, url);
            }
            if (postData.has("reqUri")) {
                String uri = postData.getString("reqUri");
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " uri = " + uri);
                applyRequestUri(httpRequest, uri);
            }
            if (postData.has("bodyData")) {
                Object bodyData = postData.get("bodyData");
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " bodyData = " + bodyData.toString());
                // bodyData 가 String 일때만 처리.
                if (bodyData.getClass().equals(String.class)) {
                    applyBodyData(httpRequest, postData.getString("bodyData"));
                }
            }
            if (postData.has("timeoutSec")) {
                // getInt also accepts a numeric string such as "30". A non-numeric value throws
                // and ends option handling here.
                int timeoutSec = postData.getInt("timeoutSec");
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " timeoutSec = " + timeoutSec);
                applyTimeout(httpRequest, timeoutSec);
            }
            if (postData.has("downLoadFilePath")) {
                // downLoadFileName 은 없을 수 있음
                String downLoadFileName = "";
                String downLoadFilePath = postData.getString("downLoadFilePath");
                if (postData.has("downLoadFileName")) {
                    downLoadFileName = postData.getString("downLoadFileName");
                }

                // getString turns a JSON null into the text "null", which is why that string is
                // checked alongside the empty path. Both fall back to the app files directory.
                String DEFAULT_DOWNLOAD_PATH = this.activity.getFilesDir().getPath();
                LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " downLoadFilePath = " + downLoadFilePath + ", downLoadFileName = " + downLoadFileName);
                if (downLoadFilePath == null || downLoadFilePath.equals("null") || downLoadFilePath.equals("")){
                    downLoadFilePath = DEFAULT_DOWNLOAD_PATH;
                }
                applyDownloadFile(httpRequest, downLoadFilePath, downLoadFileName);
            }
            // upLoadFiles : json array, path 는 url 형태일 수 있음
            if (postData.has("upLoadFiles")) {
                // Each element must be an object, or the JSONException aborts this option and all
                // later ones.
                JSONArray upLoadFiles = postData.getJSONArray("upLoadFiles");
                if(upLoadFiles.length() > 0) {
                    for(int i = 0; i < upLoadFiles.length(); i++) {
                        JSONObject upLoadFile = upLoadFiles.getJSONObject(i);
                        String upLoadFilePath = "";
                        String upLoadFileName = "";
                        // Defaults are an empty path, an empty name, form field "file" and an
                        // empty mime type.
                        String fieldKey = "file";
                        String mimeType = "";
                        if(upLoadFile.has("path")) {
                            upLoadFilePath = upLoadFile.getString("path");
                        }

                        if(upLoadFile.has("name")) {
                            upLoadFileName = upLoadFile.getString("name");
                        }

                        if(upLoadFile.has("key")) {
                            fieldKey = upLoadFile.getString("key");
                        }

                        if(upLoadFile.has("mimeType")) {
                            mimeType = upLoadFile.getString("mimeType");
                            // An explicit empty mimeType becomes null while a missing one stays
                            // "", so applyUploadFile receives different values in these two cases.
                            if("".equals(mimeType)) {
                                mimeType = null;
                            }
                        }

                        LogUtil.log("BOkHttpManager", "[DEBUG] Request action=" + action + ", upLoadFiles : path = " + upLoadFilePath + ", name = " + upLoadFileName + ", key = " + fieldKey + ", mimeType = " + mimeType);
                        String DEFAULT_UPLOAD_PATH = this.activity.getFilesDir().getPath();
                        // A missing, "null" or empty path falls back to the files directory, as
                        // for downloads. A path containing "://" is treated as a URL and converted
                        // by FileUtils.getPathFromUrl. Any Throwable from that conversion also
                        // falls back to the files directory rather than ending the loop.
                        if (upLoadFilePath == null || upLoadFilePath.equals("null") || upLoadFilePath.equals("")) {
                            upLoadFilePath = DEFAULT_UPLOAD_PATH;
                        }else if(upLoadFilePath.contains("://")){
                            try {
                                //fileUrl 형태로 들어오면 path 로 변경해서 return
                                upLoadFilePath = FileUtils.getPathFromUrl(upLoadFilePath);
                            } catch (Throwable e) {
                                MXPReportHandler.getInstance().report(e);
                                e.printStackTrace();
                                upLoadFilePath = DEFAULT_UPLOAD_PATH;
                            }
                        }
                        // setUploadFile is called once per element, so three entries add three
                        // files.
                        applyUploadFile(httpRequest, upLoadFilePath, upLoadFileName, fieldKey, mimeType);
                    }
                }
            }

            if (postData.has("upLoadValues")) {
                // Values are converted with toString, so {"count":5} uploads the string "5" under
                // count.
                JSONObject jsonValues = postData.getJSONObject("upLoadValues");
                Iterator<String> valueItr = jsonValues.keys();
                while (valueItr.hasNext()) {
                    String uploadValueKey = valueItr.next();
                    String uploadValue = jsonValues.get(uploadValueKey).toString();
                    LogUtil.log("BOkHttpManager", "[DEBUG] Request " + action + " upLoadValues : uploadValueKey = " + uploadValueKey + ", uploadValue = " + uploadValue);

                    applyUploadValue(httpRequest, uploadValueKey, uploadValue);
                }
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
        } finally {
            // Because the send is in finally, an asynchronous call is started even after an option
            // error. The request action uses callbackListener through registerListener.
            if (action.equals(ACTION_REQUEST_ASYNCHRONOUS)) {
                httpRequest.requestAsynchronous2(this);
            } else if (action.equals(ACTION_REQUEST)) {
                registerListener(httpRequest);
            }
        }
    }

    /**
     * @brief Asynchronous request success callback
     * @param resultObj -
     */

    @Override
    public void requestSuccessed(HashMap<?, ?> resultObj) {
        // The reply has a single response field: the body text first, replaced by the parsed
        // object when the body is a JSON object. Headers and status are not included, and a result
        // without a body yields {}. The success call sits in finally, so whatever was built is
        // sent even after a JSON error. The CallBackManager is read from the result map under
        // "callBackManager".
        JSONObject resultJson = new JSONObject();
        try {
            if (resultObj.containsKey("body")) {
                resultJson.put("response", resultObj.get("body").toString());

                //responseString 이 json 형태일 경우 json 으로 파싱하여 응답한다.
                String jsonStr = resultObj.get("body").toString();
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    resultJson.put("response", json);
                } catch (JSONException e) {
                    MXPReportHandler.getInstance().report(e);
                    LogUtil.log("BOkHttpManager", e);
                    resultJson.put("response", jsonStr);
                }
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
        } finally {
            ((CallBackManager) resultObj.get("callBackManager")).getCallbackContext().success(resultJson);
        }
    }

    /**
     * @brief Asynchronous request failure callback
     * @param resultObj -
     */

    @Override
    public void requestFailed(HashMap<?, ?> resultObj) {
        // Only responseCode is copied, so a failure without one is answered with {}. The error
        // call sits in finally and runs even if the copy throws.
        JSONObject jsonObject = new JSONObject();
        try {
            if (resultObj.containsKey("responseCode")) {
                jsonObject.put("responseCode", resultObj.get("responseCode"));
            }
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log("BOkHttpManager", e);
        } finally {
            ((CallBackManager) resultObj.get("callBackManager")).getCallbackContext().error(jsonObject);
        }
    }

    @Override
    public void requestReceiveDataSize(HashMap<?, ?> resultObj, int uniqueId, int receiveSize, int totalSize) {
        // The first JavaScript string, stored as the success callback, names the receive-progress
        // function. With "onRecv" and 1024 of 4096 bytes received, the web view runs
        // onRecv(1024,4096). An empty name skips the call.
        String strAsyncRecvCB = ((CallBackManager) resultObj.get("callBackManager")).getSuccessCallback();
        if ("".equals(strAsyncRecvCB)) {
            return;
        }
        this.activity.sendJavascript(strAsyncRecvCB + "(" + receiveSize + "," + totalSize + ")");
    }

    /**
     * @brief Asynchronous callback function for the sent data size
     */
    @Override
    public void requestSendDataSize(HashMap<?, ?> resultObj, int uniqueid, int sendSize, int totalSize) {
        // The second JavaScript string, stored as the error callback, names the send-progress
        // function and is called the same way as receive progress.
        String strAsyncRecvCB = ((CallBackManager) resultObj.get("callBackManager")).getErrorCallback();
        LogUtil.log("BOkHttpManager", "requestSendDataSize(2) : strAsyncRecvCB=" + strAsyncRecvCB + ", uniqueId=" + uniqueid + ", sendSize=" + sendSize + ", totalSize=" + totalSize);
        if ("".equals(strAsyncRecvCB)) {
            return;
        }
        this.activity.sendJavascript(strAsyncRecvCB + "(" + sendSize + "," + totalSize + ")");
    }

    /**
     * Listener for HttpRequest service
     */
    private RequestCallbacks.RequestCallback callbackListener = new RequestCallbacks.RequestCallback() {

        @Override
        public final void requestSuccessed(HashMap<?, ?> resultObj) {
            LogUtil.log("BOkHttpManager", "requestSuccessed(1)");
            // The manager is removed from the map before conversion, so the reply holds only
            // header, body and status, for example {"body":"ok","status":200}. If conversion
            // throws a JSONException, no reply is sent.
            try {
                ((CallBackManager) resultObj.remove("callBackManager")).getCallbackContext().success(convertResultMap2(resultObj));
            } catch (JSONException e) {
                MXPReportHandler.getInstance().report(e);
                LogUtil.log("BOkHttpManager", e);
            }
        }

        @Override
        public final void requestFailed(HashMap<?, ?> resultObj) {
            // The reply holds whatever header, body and status are present, plus responseCode. The
            // error call sits in finally, after conversion.
            JSONObject jsonObject = null;
            try {
                jsonObject = convertResultMap2(resultObj);
                if (resultObj.containsKey("responseCode")) {
                    jsonObject.put("responseCode", resultObj.get("responseCode"));
                }
            } catch (JSONException e) {
                MXPReportHandler.getInstance().report(e);
                LogUtil.log("BOkHttpManager", e);
            } finally {
                CallbackContext cb = ((CallBackManager) resultObj.get("callBackManager")).getCallbackContext();
                LogUtil.log("BOkHttpManager", "requestFailed(1) : jsonObject.toString()=" + jsonObject.toString());
                cb.error(jsonObject);
            }
        }

        @Override
        public final void requestReceiveDataSize(HashMap<?, ?> resultObj, int uniqueId, int receiveSize, int totalSize) {
            // Works like the plugin's own receive-progress handler; an empty function name skips
            // the JavaScript call.
            String strAsyncRecvCB = ((CallBackManager) resultObj.get("callBackManager")).getSuccessCallback();
            LogUtil.log("BOkHttpManager", "requestReceiveDataSize(1) : strAsyncRecvCB=" + strAsyncRecvCB);
            if ("".equals(strAsyncRecvCB)) {
                return;
            }
            activity.sendJavascript(strAsyncRecvCB + "(" + receiveSize + "," + totalSize + ")");
        }

        @Override
        public final void requestSendDataSize(HashMap<?, ?> resultObj, int uniqueid, int sendSize, int totalSize) {
            // Works like the plugin's own send-progress handler, using the second JavaScript
            // string as the function name.
            String strAsyncRecvCB = ((CallBackManager) resultObj.get("callBackManager")).getErrorCallback();
            LogUtil.log("BOkHttpManager", "requestSendDataSize(1) : strAsyncRecvCB=" + strAsyncRecvCB + ", uniqueId=" + uniqueid + ", sendSize=" + sendSize + ", totalSize=" + totalSize);
            if ("".equals(strAsyncRecvCB)) {
                return;
            }
            activity.sendJavascript(strAsyncRecvCB + "(" + sendSize + "," + totalSize + ")");
        }
    };

}
