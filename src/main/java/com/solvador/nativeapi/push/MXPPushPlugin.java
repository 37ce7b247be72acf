package com.solvador.nativeapi.push;

import android.content.Intent;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePlugin;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is the base class for push functionality plugin implemented by user using the extended functionality.
 * Extended plugin for push should inherit this class.
 * @see MXPPushPluginIF
 */
public class MXPPushPlugin extends MXPNativePlugin implements MXPPushPluginIF {

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public boolean onPushServerRegist(HashMap<String, Object> data) {
        // Base behaviour only reports success; a subclass must override this to do any
        // registration work.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onDeviceTokenReceive(String deviceToken, String pushServiceName, String regId, String version) {
        // Default reports the token as handled without storing or forwarding it.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF bridge, String callbackId) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public boolean onPushMessageReceive(Intent intent, Class activityClass, String defaultSound) {
        // Default returns true without showing a notification or reading the intent.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendFeedbackData(JSONObject feedbackData, MXPPushPluginForBridgeCallbackIF bridge, String callbackId) {
        // Default never calls the bridge, so the web client gets no sendResult for this callbackId
        // unless a subclass calls it.
        return true;
    }
}
