/*
 * Handles the JavaScript calls of the multi-webview plugin: execute matches the action name, reads
 * positional arguments from the JSON array and answers on the CallbackContext. Calls that name a
 * webview first check that its id is registered in the MMultiWebviewManager singleton. They then
 * hand the UI work to the MultiWebviewActions controller created in initialize. A JSONException
 * while reading arguments is reported, logged and turned into INVALID_PARAMETER, and errorJson
 * gives every error the same code/message shape.
 */
package com.solvador.command.multiwebview.bridge;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.multiwebview.MMultiError;
import com.solvador.command.multiwebview.MMultiWebviewManager;
import com.solvador.command.multiwebview.MultiWebviewActions;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMultiWebview extends CordovaPlugin {

    private static final String TAG = "BMultiWebview";

	/**
	 * Created once in initialize from the hosting activity and shared by every action. It starts
	 * null, so execute depends on initialize having run first.
	 */
	private MultiWebviewActions controller = null;

    /**
     * 설정
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    	
    	if (this.controller == null) {
    		// The Cordova activity must be an MXPBaseActivity, or this cast throws.
    		this.controller = new MultiWebviewActions((MXPBaseActivity)cordova.getActivity());
    	}
    	
        super.initialize(cordova, webView);
    }
    
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());
        
        if (action.equals("open")) {
        	
        	try {
	            // parseConfig throws JSONException when a required key is missing or has the wrong
	            // type, and so does a missing first array element. Both end in the
	            // INVALID_PARAMETER catch below.
	            WebviewConfig config = parseConfig(data.getJSONObject(0));

	            if (config == null) {
	                callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
	                
	            } else if (config.getUniqueId() == null || "".equals(config.getUniqueId())) {
	                // Reached for a null or empty id. The url gets the same check next. Both are
	                // rejected before any webview is created, because the id is the key later
	                // calls use to find the session.
	                callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
	                
	            } else if (config.getUrl() == null || "".equals(config.getUrl())) {
	            	callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
	            	
	            } else {
	                // The callback itself is passed on, so the controller can still answer it
	                // after the OK result sent below.
	                openWebview(config, callbackContext);
	                // Kept, so a later load error can still reach the same callback.
	                PluginResult opened = new PluginResult(PluginResult.Status.OK);
	                opened.setKeepCallback(true);
	                callbackContext.sendPluginResult(opened);
	            }
                
            } catch (JSONException je) {
            	
            	MXPReportHandler.getInstance().reportThrowable(je);
            	LogUtil.log(TAG, je);
            	callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
            }
            
        } else if (action.equals("close")) {
        	
        	try {
        		
	        	// isNull is true both for an explicit JSON null and for an empty array. A missing
	        	// id is therefore reported as INVALID_PARAMETER instead of throwing.
	        	if (data.isNull(0)) {
	        		callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
	        		
	            } else {
	                final String webviewId = data.getString(0);
	                // Direction and duration are optional. With arguments ["tab1"] the call below
	                // becomes closeWebview("tab1", "", 1000). A duration that is not a number
	                // throws and ends as INVALID_PARAMETER.
	                final String transitionDirection = data.isNull(1) ? "" : data.getString(1);
	                final int transitionDuration = data.isNull(2) ? 1000 : data.getInt(2);
	                
	                // false only means the id had no session. Success means the close was handed
	                // to the controller, not that the view is already gone.
	                if (closeWebview(webviewId, transitionDirection, transitionDuration)) {
	                	callbackContext.success();
	                } else {
	                	callbackContext.error(errorJson(MMultiError.NOT_FOUND_WEBVIEW));
	                }
	            }
	            
        	} catch (JSONException je) {
            	
            	MXPReportHandler.getInstance().reportThrowable(je);
            	LogUtil.log(TAG, je);
            	callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
            }
        	
        } else if (action.equals("show")) {

            try {
                
            	// Same argument rules and defaults as close: a missing first element gives
            	// INVALID_PARAMETER, a missing direction becomes empty and a missing duration
            	// becomes 1000.
            	if (data.isNull(0)) {
            		callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));

                } else {
                    final String webviewId = data.getString(0);
                    final String transitionDirection = data.isNull(1) ? "" : data.getString(1);
                    final int transitionDuration = data.isNull(2) ? 1000 : data.getInt(2);
                    
                    if (showWebview(webviewId, transitionDirection, transitionDuration)) {
                    	callbackContext.success();
                    } else {
                    	callbackContext.error(errorJson(MMultiError.NOT_FOUND_WEBVIEW));
                    }
                }
                
            } catch (JSONException je) {
            	
            	MXPReportHandler.getInstance().reportThrowable(je);
            	LogUtil.log(TAG, je);
            	callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
            }

        } else if (action.equals("hide")) {

            try {
                
                if (data.isNull(0)) {
                    callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
                
                } else {
                    final String webviewId = data.getString(0);
                    final String transitionDirection = data.isNull(1) ? "" : data.getString(1);
                    final int transitionDuration = data.isNull(2) ? 1000 : data.getInt(2);
                    
                    if (hideWebview(webviewId, transitionDirection, transitionDuration)) {
                        callbackContext.success();
                    
                    } else {
                        callbackContext.error(errorJson(MMultiError.NOT_FOUND_WEBVIEW));
                    }
                }
    
            } catch (JSONException je) {
                
            	MXPReportHandler.getInstance().reportThrowable(je);
            	LogUtil.log(TAG, je);
                callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
            }

        } else if (action.equals("sendData")) {
    
            try {
                
                // All three arguments are required, in the order event type, webview id, data
                // object. A missing one, or a third argument that is not an object, throws and
                // answers INVALID_PARAMETER.
                String eventType = data.getString(0);
                String webviewId = data.getString(1);
                JSONObject customData = data.getJSONObject(2);
    
                if (sendData(eventType, webviewId, customData)) {
                    callbackContext.success();
                } else {
                    callbackContext.error(errorJson(MMultiError.NOT_FOUND_WEBVIEW));
                }
    
            } catch (JSONException je) {
            	
            	MXPReportHandler.getInstance().reportThrowable(je);
            	LogUtil.log(TAG, je);
            	callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
            }

        } else if (action.equals("sendDataAllWebview")) {
	    	   
            try {
            	
                String eventType = data.getString(0);
                JSONObject customData = data.getJSONObject(1);
    
                // No session lookup happens in this branch, so success is sent even when no
                // webview is open.
                sendDataAll(eventType, customData);
                callbackContext.success();
    
            } catch (JSONException je) {
            	
            	MXPReportHandler.getInstance().reportThrowable(je);
            	LogUtil.log(TAG, je);
            	callbackContext.error(errorJson(MMultiError.INVALID_PARAMETER));
            }

        } else if (action.equals("getWebviewList")) {

            // Answers with a JSON array of the registered ids, in the order the manager returns
            // them. An empty list gives an empty array.
            ArrayList<String> webviewIds = MMultiWebviewManager.getInstance().getWebviewIds();
            callbackContext.success(new JSONArray(webviewIds));

        } else {
            // Unknown action names are answered with success, and execute returns true for every
            // action, so Cordova never reports an invalid action for this plugin.
            callbackContext.success();
        }

        return true;
    }

    /**
     * Reads the open options by the names of MultiWebviewProperties. getString, getBoolean, getInt
     * and getJSONObject throw when their key is missing. uniqueId, strUrl, refresh, customData,
     * clearCache, clearSessionCache, transitionDirection and transitionDuration must therefore all
     * be present, while hide falls back to false through optBoolean.
     */
    private static WebviewConfig parseConfig(JSONObject optData) throws JSONException {

        String uniqueId = optData.getString(MultiWebviewProperties.uniqueId.name());
        String strUrl = optData.getString(MultiWebviewProperties.strUrl.name());
        boolean refresh = optData.getBoolean(MultiWebviewProperties.refresh.name());
        JSONObject customData = optData.getJSONObject(MultiWebviewProperties.customData.name());
        boolean clearCache = optData.getBoolean(MultiWebviewProperties.clearCache.name());
        boolean clearSessionCache = optData.getBoolean(MultiWebviewProperties.clearSessionCache.name());
        String transitionDirection = optData.getString(MultiWebviewProperties.transitionDirection.name());
        int transitionDuration = optData.getInt(MultiWebviewProperties.transitionDuration.name());
        boolean hide = optData.optBoolean(MultiWebviewProperties.hide.name());

        // NOTE: 빌더 패턴으로 객체 생성한다.
        WebviewConfig.Builder builder = new WebviewConfig.Builder(uniqueId)
                .setUrl(strUrl)
                .setRefresh(refresh)
                .setCustomData(customData)
                .setClearCache(clearCache)
                .setTransitionDirection(transitionDirection)
                .setTransitionDuration(transitionDuration)
                .setHide(hide);
        // reqHeaderValues is optional. When it is absent, the builder keeps its default empty
        // object instead of being given null.
        if (optData.has(MultiWebviewProperties.reqHeaderValues.name())) {
            builder.setReqHeaderValues(optData.getJSONObject(MultiWebviewProperties.reqHeaderValues.name()));
        }
        WebviewConfig config = builder.build();

        return config;
    }

    /**
     * 웹뷰를 생성한다.
     *
     * @param config        설정 객체
     * @param callbackContext 콜백
     */
    private void openWebview(WebviewConfig config, CallbackContext callbackContext) {
	   
    	this.controller.openOrShowWebview(config, callbackContext);
    }

    /**
     * 웹뷰를 닫는다.
     *
     * @param webviewId           웹뷰 고유아이디
     * @param transitionDirection 닫을 때 애니메이션 이동방향
     * @param transitionDuration  애니메이션 이동 시간
     * @return True면 정상적으로 처리 완료
     */
    private boolean closeWebview(String webviewId, String transitionDirection, int transitionDuration) {

        // closeWebview, showWebview and hideWebview share this shape. The session check runs
        // before the controller call, so an unknown id never reaches the controller, and the
        // caller maps false to NOT_FOUND_WEBVIEW.
        MMultiWebviewManager sessionManager = MMultiWebviewManager.getInstance();
        
        if (sessionManager.containsSession(webviewId)) {

        	this.controller.closeWebviewOnUi(webviewId, transitionDirection, transitionDuration);
            
            return true;
        
        } else {
            return false;
        }
    }

    /**
     * @param webviewId           웹뷰 고유아이디
     * @param transitionDirection 보일때 애니메이션 이동방향
     * @param transitionDuration  애니메이션 이동 시간
     * @return True면 정상적으로 처리 완료
     */
    private boolean showWebview(String webviewId, String transitionDirection, int transitionDuration) {

        MMultiWebviewManager sessionManager = MMultiWebviewManager.getInstance();
        
        if (sessionManager.containsSession(webviewId)) {

        	this.controller.showWebviewOnUi(webviewId, transitionDirection, transitionDuration);
            
            return true;
        
        } else {
            return false;
        }
    }

    /**
     * @param webviewId           웹뷰 고유아이디
     * @param transitionDirection 숨길때 애니메이션 이동방향
     * @param transitionDuration  애니메이션 이동 시간
     * @return True면 정상적으로 처리 완료
     */
    private boolean hideWebview(String webviewId, String transitionDirection, int transitionDuration) {

        MMultiWebviewManager sessionManager = MMultiWebviewManager.getInstance();
        
        if (sessionManager.containsSession(webviewId)) {
        	
        	this.controller.hideWebviewOnUi(webviewId, transitionDirection, transitionDuration);
            
            return true;
        
        } else {
        	
            return false;
        }
    }

    /**
     * @param type      이벤트 명
     * @param webviewId 웹뷰 고유아이디
     * @param data      전달할 데이터
     * @return True면 정상적으로 처리 완료
     */
    private boolean sendData(String type, String webviewId, JSONObject data) {

        MMultiWebviewManager sessionManager = MMultiWebviewManager.getInstance();
        
        // Same check-then-delegate order as close, show and hide.
        if (!sessionManager.containsSession(webviewId)) {
            return false;
        
        } else {
        	
            this.controller.dispatchDataToWebview(type, webviewId, data);
        
            return true;
        }
    }

    /**
     * 모든 웹뷰 전송
     *
     * @param type 이벤트 명
     * @param data 전달할 데이터
     */
    private void sendDataAll(String type, JSONObject data) {

        this.controller.broadcastData(type, data);
    }

    /**
     * @return 열린 웹뷰 리스트
     */
    private JSONArray getWebviewList() {

        return MultiWebviewActions.getWebviewList();
    }

    /**
     * Builds the error payload from the MMultiError, using the ErrorKey names as keys. It is
     * public so that MultiWebviewClient sends the same shape on load failures. If put fails, the
     * exception is reported and the object is returned as far as it was filled.
     */
    public static JSONObject errorJson(MMultiError error) {

		JSONObject result = new JSONObject();
		
		try {
			result.put(ErrorKey.code.name(), error.getCode());
			result.put(ErrorKey.message.name(), error.getMessage());
			
		} catch (JSONException je) {
			
			MXPReportHandler.getInstance().reportThrowable(je);
        	LogUtil.log(TAG, je);
		}

		return result;
	}

    //------------------------
    // 내부 클래스
    //------------------------

    /**
     * 에러 키
     */
    private enum ErrorKey {
        code,
        message
    }

    /**
     * The constant names are the exact JSON keys read from the open argument. Renaming a constant
     * changes the key callers must send.
     */
    private enum MultiWebviewProperties {
        strUrl,
        uniqueId,
        refresh,
        customData,
        clearCache,
        clearSessionCache,
        enableViewportScale,
        transitionDirection,
        transitionDuration,
        hide,
        reqHeaderValues
    }
}
