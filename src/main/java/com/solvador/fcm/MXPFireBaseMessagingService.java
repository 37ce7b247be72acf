/*
 * Handles Firebase Cloud Messaging callbacks. For each incoming message it logs the notification
 * fields and copies every data entry into a fresh Intent. When MxpBaseProperties.pushUse is set,
 * it adds the sender and passes the Intent, the launcher activity's class and the push icon name
 * to the native plugin handler. For a new token, it stores the token in default shared
 * preferences. It then asks for push service info if no registration URL is saved, and finally
 * forwards the token to MxpBaseDelegator.
 */
package com.solvador.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wellevel.mxp.module.pushnotification.MPushFeedbackPrefManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;

import java.util.Iterator;
import java.util.Set;

public class MXPFireBaseMessagingService extends FirebaseMessagingService {
	private final String PROJECT_NAME = "MXPFireBaseMessagingService";
	
	public MXPFireBaseMessagingService() {
	}
	
	@Override
    public void onCreate() {
		LogUtil.log(PROJECT_NAME, "MXPFireBaseMessagingService - onCreate");
        super.onCreate();
    }
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogUtil.log(PROJECT_NAME, "MXPFireBaseMessagingService - onMessageReceived");
		// A null message is only logged; no Intent is built or delivered.
		if(remoteMessage != null){
			LogUtil.log(PROJECT_NAME, "remoteMessage : " + remoteMessage.toString());
			
			Set<String> dataKeySet;
			Iterator<String> iter;
			String sendData = "";
			String key;
			Intent intent = new Intent();
			
			// Notification fields are only logged and never copied into the Intent, so only the
			// data map reaches the handler.
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			if(notification != null){
				String notiBody = notification.getBody();
				String notiTitle = notification.getTitle();
				String notiTag = notification.getTag();
				
				LogUtil.log(PROJECT_NAME, "notification body : " + notiBody);
				LogUtil.log(PROJECT_NAME, "notification title : " + notiTitle);
				LogUtil.log(PROJECT_NAME, "notification tag : " + notiTag);
			} else {
				LogUtil.log(PROJECT_NAME, "notification is null");
			}
			
            dataKeySet = remoteMessage.getData().keySet();
            iter = dataKeySet.iterator();
            
            LogUtil.log(PROJECT_NAME, "------------------ remobeMessage getData---------------");
            
            // Each data entry becomes a String extra under its own key; the Intent gets no
            // component here and only carries these extras.
            while(iter.hasNext()){
            	key = iter.next();
            	sendData = remoteMessage.getData().get(key);
            	
            	LogUtil.log(PROJECT_NAME, "key : " + key + ", data : " + sendData);
            	intent.putExtra(key, sendData);   //FCM 수신 데이터 추가
            }
            if (MxpBaseProperties.pushUse) {
                PackageManager pm = getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());

                Class launchClass = null;
                // If the class cannot be loaded, the stack trace is printed and launchClass stays
                // null but is still passed on.
                try {
                    launchClass = Class.forName(launchIntent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                LogUtil.log(PROJECT_NAME, "remote Message getFrom() : " + remoteMessage.getFrom());
                // Added after the data loop, so a data entry keyed "from" is replaced by the
                // sender value.
                intent.putExtra("from", remoteMessage.getFrom());
                MXPApplication.getNativePluginHandler(getApplicationContext())
                        .onPushMessageReceive(intent, launchClass, MxpBaseProperties.pushIconFileName);
            }
		} else {
			LogUtil.log(PROJECT_NAME, "remoteMessage is null");
		}
	}

	@Override
	public void onNewToken(String token) {
		LogUtil.log(PROJECT_NAME, "onNewToken() : token received");

		// Save the Firebase messaging token in preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		// apply() writes asynchronously; the token is saved before the registration check below.
		edit.putString("preferences_firebase_messaging_token", token);
		edit.apply();

		// Request push service info when no registration URL is stored
		String registrationUrl = MPushFeedbackPrefManager.getInstance(getApplicationContext()).getAttribute("registrationUrl");
		// Null and empty URLs are treated alike, as no registration yet.
		if (registrationUrl == null || "".equals(registrationUrl)) {
			MXPApplication.getNativePluginHandler(this).getPushServiceInfo();
		}
		
		MxpBaseDelegator.onNewToken(getApplicationContext(), token);
	}
}
