/*
 * Notification callbacks: receive gets a Context and Intent, notify gets the activity and an
 * Intent.
 */
package com.solvador.nativeapi.localnotification;

import android.content.Context;
import android.content.Intent;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

public interface MXPLocalNotificationPluginIF extends MXPNativePluginIF {

	boolean onLocalNotificationReceive( Context context, Intent intent);

	boolean onLocalNotificationNotify( MXPBaseActivity activity, Intent data);
}
