/*
 * Bridges push calls from the Cordova web layer to the native plugin handler that MXPApplication
 * returns for the activity context stored at initialize. execute matches the action string:
 * synchronous actions call the handler and answer the callback at once with success or error,
 * often carrying the handler's getResultData object. Server-bound actions (registration, custom
 * data, feedback, push agreement, topics) pass this plugin and the callback id to the handler and
 * return true unanswered; the handler later calls sendResult, which answers that id. JSON errors
 * in the arguments are answered with an invalid-custom-data error object.
 */
package com.solvador.command.push;

import android.content.Context;

import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that routes push actions from the web layer to the native plugin handler.
 * Asynchronous actions report back through sendResult, which answers the callback whose id the
 * request handed on.
 */
public class BPushNotification extends CordovaPlugin implements MXPPushPluginForBridgeCallbackIF {

    /**
     * Tag under which every log line of this plugin is written.
     */
    private final String PROJECT_NAME = "BPushNotification";

    /**
     * Activity context; every handler lookup uses it, so initialize must run before execute or
     * sendResult.
     */
    Context context = null;
    /**
     * Holds the most recent asynchronous request's callback; answers go by the callback id each
     * request hands on, so two overlapping server calls each get their own.
     */
    CallbackContext serverResponseCallback = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Stored before super.initialize so the field is set as soon as the plugin is ready.
        this.context = cordova.getActivity();

        // The base class keeps webView, which sendResult needs to build callbacks by id.
        super.initialize(cordova, webView);
    }


    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        // Logs the action with its complete argument array, including any custom data sent from
        // the web layer.
        LogUtil.log(PROJECT_NAME, "execute call, action : " + action + ", data : " + data.toString());

        try {

            // Returns true with no immediate result; the answer arrives later through sendResult
            // on the request's callback id.
            if (action.equals("updateRegistration")) {
                this.serverResponseCallback = callbackContext;
                String deviceId = DeviceUtil.getDeviceId(this.context);

                if (deviceId != null) {
                    // Strips separators from the device id, e.g. "AB:CD-12" becomes "ABCD12"; a
                    // null id is passed on unchanged.
                    deviceId = deviceId.replaceAll(":", "").replaceAll("-", "");
                }

                // Combines stored settings from MxpBaseProperties with the first argument object;
                // the handler answers later through sendResult with this id.
                MXPApplication.getNativePluginHandler(this.context).onUpdateRegistration(MxpBaseProperties.pushServerURL,
                        MxpBaseProperties.deviceToken,
                        deviceId,
                        MxpBaseProperties.appId,
                        data.getJSONObject(0),
                        this, callbackContext.getCallbackId());
                return true;
            } else if (action.equals("deletePushNotificationData")) {

                // The first argument arrives as a string holding the number, e.g. "17" gives 17; a
                // non-JSON argument array throws JSONException and is answered by the catch below.
                int mxpNotificationId = Integer.parseInt(data.getString(0));

                boolean result = MXPApplication.getNativePluginHandler(this.context).deletePushNotificationData(mxpNotificationId);

                if (result) {
                    MXPApplication.getNativePluginHandler(this.context).getResultData();

                    callbackContext.success();

                    return true;
                } else {
                    MXPApplication.getNativePluginHandler(this.context).getResultData();

                    callbackContext.error();

                    return true;
                }
            } else if (action.equals("setPushBadgeNumber")) {
                // Passes 0 whatever the arguments hold; the handler's result data goes back as the
                // success or error payload.
                boolean result = MXPApplication.getNativePluginHandler(this.context).setPushBadgeNumber(0);

                if (result) {
                    callbackContext.success(MXPApplication.getNativePluginHandler(this.context).getResultData());
                    return true;
                } else {
                    callbackContext.error(MXPApplication.getNativePluginHandler(this.context).getResultData());
                    return true;
                }
            } else if (action.equals("deleteAllPushNotificationData")) {
                boolean result = MXPApplication.getNativePluginHandler(this.context).deleteAllPushNotificationData();

                if (result) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error(MXPApplication.getNativePluginHandler(this.context).getResultData());
                    return true;
                }

            } else if (action.equals("setPushMultiNotification")) {
                // First argument must be a JSON boolean, otherwise getBoolean throws and the catch
                // block answers.
                boolean isMultiNotification = data.getBoolean(0);

                boolean result = MXPApplication.getNativePluginHandler(this.context).setPushMultiNotification(isMultiNotification);

                if (result) {
                    callbackContext.success();
                    return true;
                } else {
                    callbackContext.error(MXPApplication.getNativePluginHandler(this.context).getResultData());
                    return true;
                }

            } else if (action.equals("getPushNoticationNumber")) {
                // On success the count is sent as a plain integer taken from the
                // "pushNotificationNumber" key of the handler's result data.
                boolean result = MXPApplication.getNativePluginHandler(this.context).getPushNoticationNumber();

                if (result) {
                    JSONObject resultData = MXPApplication.getNativePluginHandler(this.context).getResultData();

                    if (resultData.has("pushNotificationNumber")) {
                        callbackContext.success(resultData.getInt("pushNotificationNumber"));
                    }

                    return true;
                } else {
                    callbackContext.error(MXPApplication.getNativePluginHandler(this.context).getResultData());
                    return true;
                }


            } else if (action.equals("getCustomServerData")) {

                // Same asynchronous pattern as updateRegistration, with no arguments passed to the
                // handler.
                this.serverResponseCallback = callbackContext;
                MXPApplication.getNativePluginHandler(context).getCustomServerData(this, callbackContext.getCallbackId());
                return true;
            } else if (action.equals("sendFeedbackData")) {

                this.serverResponseCallback = callbackContext;

                // The first argument object is handed to the handler as the feedback payload.
                MXPApplication.getNativePluginHandler(context).sendFeedbackData(data.getJSONObject(0), this, callbackContext.getCallbackId());

                return true;
            } else if (action.equals("getFCMToken")) {

                // Result data is read right after the call, so it reflects this request and is
                // sent whether it succeeded or failed.
                boolean result = MXPApplication.getNativePluginHandler(context).getFCMToken();
                JSONObject resultdata = MXPApplication.getNativePluginHandler(context).getResultData();

                if (result) {
                    callbackContext.success(resultdata);
                } else {
                    callbackContext.error(resultdata);
                }
            } else if (action.equals("getAPNSToken")) {

                boolean result = MXPApplication.getNativePluginHandler(context).getAPNSToken();
                JSONObject resultdata = MXPApplication.getNativePluginHandler(context).getResultData();

                if (result) {
                    callbackContext.success(resultdata);
                } else {
                    callbackContext.error(resultdata);
                }
            } else if (action.equals("updatePushAgree")) {

                this.serverResponseCallback = callbackContext;
                // The following four actions share one shape: keep the callback, forward the first
                // argument object with this plugin and the callback id, and return true so Cordova
                // waits for sendResult.
                MXPApplication.getNativePluginHandler(context).updatePushAgree(data.getJSONObject(0), this, callbackContext.getCallbackId());

                return true;
            } else if (action.equals("getTopicList")) {

                this.serverResponseCallback = callbackContext;
                MXPApplication.getNativePluginHandler(context).getTopicList(data.getJSONObject(0), this, callbackContext.getCallbackId());

                return true;
            } else if (action.equals("subscribeTopic")) {

                this.serverResponseCallback = callbackContext;
                MXPApplication.getNativePluginHandler(context).subscribeTopic(data.getJSONObject(0), this, callbackContext.getCallbackId());

                return true;
            } else if (action.equals("unSubscribeTopic")) {

                this.serverResponseCallback = callbackContext;
                MXPApplication.getNativePluginHandler(context).unsubscribeTopic(data.getJSONObject(0), this, callbackContext.getCallbackId());

                return true;
            }
        } catch (JSONException e) {
            // Reached mainly when an argument is missing or of the wrong type; the failure is
            // reported and logged before the caller is answered.
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);

            JSONObject errorObject = new JSONObject();
            JSONObject resultInfo = new JSONObject();
            try {
                // Builds {"error": {"code": ..., "message": ...}} from the
                // INVALID_CUSTOM_DATA_ERROR entry, whatever action failed.
                errorObject.put("code", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                errorObject.put("message", MXPPushPluginForBridgeIF.PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                resultInfo.put("error", errorObject);
            } catch (JSONException ee) {
                LogUtil.log(PROJECT_NAME, ee);
            }
            // Sent even if building the object failed, in which case the caller gets an empty or
            // partial object.
            callbackContext.error(resultInfo);

            return true;
        }

        // Unmatched actions go to CordovaPlugin's default, which returns false for actions it does
        // not handle.
        return super.execute(action, data, callbackContext);
    }

    @Override
    public void sendResult(boolean isSuccess, String callbackId) {
        // Builds a fresh callback from the id rather than using serverResponseCallback, so each
        // overlapping request is answered on its own id.
        CallbackContext requestCallback = new CallbackContext(callbackId, this.webView);
        if (isSuccess) {
            // Result data is read when the answer is sent, so it holds whatever the handler stored
            // for this completion.
            JSONObject resultInfo = MXPApplication.getNativePluginHandler(context).getResultData();
            requestCallback.success(resultInfo);
        } else {
            JSONObject resultInfo = MXPApplication.getNativePluginHandler(context).getResultData();
            requestCallback.error(resultInfo);
        }
    }

}
