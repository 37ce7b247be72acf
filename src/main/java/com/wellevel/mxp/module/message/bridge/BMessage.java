/*
 * Exposes the message manager to JavaScript as a Cordova plugin: execute matches the action name,
 * reads its arguments from the JSON array and forwards them to one MessageManager created at
 * initialize. Every action answers through the callback and returns true. Setters and unknown
 * actions succeed with an empty string, lookups fail with an empty error when nothing is found,
 * and a JSON argument error is reported, logged and sent as an error.
 */
package com.wellevel.mxp.module.message.bridge;

import com.wellevel.mxp.module.message.MessageManager;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MXP 메시지 브릿지
 */
public class BMessage extends CordovaPlugin {
    private static final String TAG = "BMessage";

    /**
     * Shared by all actions, so settings made by one call persist for later lookups.
     */
    private MessageManager util;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Created with the hosting activity as context before super.initialize, and only when
        // absent, so a second initialize keeps the existing settings.
        if (this.util == null) {
            this.util = new MessageManager(cordova.getActivity());
        }
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        LogUtil.log(TAG, "execute call, action : " + action + ", data : " + args.toString());
        // Stays empty for setters and unrecognized actions, which then reach the success call
        // below.
        String resultString = "";
        try {
            if (action.equals("setResourceType")) {
                int type = args.getInt(0);
                setResourceType(type);
            } else if (action.equals("setResourceName")) {
                String name = args.getString(0);
                setResourceName(name);
            } else if (action.equals("setDirectory")) {
                String folder = args.getString(0);
                boolean isAssets = args.getBoolean(1);
                setDirectory(folder, isAssets);
            } else if (action.equals("setUserLocale")) {
                String locale = args.getString(0);
                setUserLocale(locale);
            } else if (action.equals("getCurrentLocale")) {
                resultString = getCurrentLocale();
            } else if (action.equals("getMessage")) {
                String code = args.getString(0);
                resultString = getMessage(code);

                // A null result from getMessage2, for instance when no source file was found, is
                // sent as an error without payload.
                if (resultString == null) {
                    callbackContext.error();
                    return true;
                }
            } else if (action.equals("getAllMessage")) {
                // The cast assumes util.getAllMessages returns a HashMap; another Map type would
                // throw ClassCastException, which the JSONException handler does not catch.
                HashMap<String, String> result = (HashMap<String, String>)getAllMessages();
                JSONObject obj = new JSONObject();
                
                // An empty map, such as when no source file was found, is treated as failure.
                if (result == null || result.size() == 0) {
                    callbackContext.error();
                    return true;
                }
                
                for (String key : result.keySet()) {
                    String value = result.get(key).toString();
                    obj.put(key, value);
                }
                LogUtil.log(TAG, obj);
                callbackContext.success(obj);
                return true;
            } else if (action.equals("getMessageWithParams")) {
                // Expects args[0] as the code and args[1] as a JSON array of values, each read as
                // a string, to fill the "@" markers in order.
                JSONArray paramArray = args.getJSONArray(1);
                String[] params = new String[paramArray.length()];
                
                for (int i = 0; i < paramArray.length(); i++) {
                    params[i] = paramArray.getString(i);
                }
                
                String code = args.getString(0);
                resultString = getMessageWithParams(code, params);
                
                // Null covers both a parameter count that does not match the markers and a missing
                // message.
                if (resultString == null) {
                    callbackContext.error();
                    return true;
                }
            } 
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(TAG, e);
            callbackContext.error();
            return true;
        }

        LogUtil.log(TAG, resultString);
        callbackContext.success(resultString);
        return true;
    }

    private String getMessageWithParams(String code, String[] paramsString) {
        return this.util.getMessageWithParams2(code, paramsString);
    }

    private Map<String, String> getAllMessages() {
        return this.util.getAllMessages();
    }

    private String getMessage(String code) {
        return this.util.getMessage2(code);
    }

    private String getCurrentLocale() {
        return this.util.getLocale(); 
    }

    private void setUserLocale(String locale) {
        this.util.setLocale(locale);
    }

    private void setDirectory(String file, boolean useAssets) {
        // The strings "null" and "" become null, which MessageManager ignores, so the previous
        // folder stays while the asset flag is still applied.
        if (file.equals("null") || file.equals("")) {
            file = null;
        }
        this.util.setDirectory(file, useAssets);
    }

    private void setResourceName(String fileName) {
        this.util.setResourceName(fileName);
    }

    private void setResourceType(int resourceType) {
        this.util.setResourceType(resourceType);
    }
}
