/*
 * Declares the push hooks a native plugin adds to MXPNativePluginIF: two message handlers taking
 * an Intent and two deprecated token and server-registration hooks, each returning a boolean.
 */
package com.solvador.command.push;

import android.content.Intent;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

import java.util.HashMap;

public interface PushIF extends MXPNativePluginIF {

    @Deprecated
    boolean onDeviceTokenReceive(String sdid, String appId, String mxpServerUrl, String devicetoken);

    // Push Noti Register to Server
    @Deprecated
    boolean onPushServerRegist(HashMap<String, Object> result);

    boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent);

    boolean onPushMessageReceive(Intent intent, @SuppressWarnings("rawtypes") Class mainActivityClass, String projectId);

}
