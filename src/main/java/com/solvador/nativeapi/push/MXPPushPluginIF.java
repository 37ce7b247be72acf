package com.solvador.nativeapi.push;

import com.solvador.command.push.PushIF;

import org.json.JSONObject;

/**
 * This interface is only used for push functionality. Extended plugins for push will be implemented based on it.
 */
public interface MXPPushPluginIF extends PushIF {

    /**
     * Processing for feedback data from user implemented source code.
     * @param feedbackData - feedback data
     * @param bridgeController - bridge reference
     * @param callbackId - bridge function id
     * @return processing result
     */
    boolean sendFeedbackData(JSONObject feedbackData, MXPPushPluginForBridgeCallbackIF bridgeController, String callbackId);

    /**
     * Request old data on server to user implemented source code
     * or notification data form push notification data repository.
     * @param bridge - bridge reference
     * @param callbackId - bridge function id
     * @return processing result
     */
    boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF bridge, String callbackId);
}
