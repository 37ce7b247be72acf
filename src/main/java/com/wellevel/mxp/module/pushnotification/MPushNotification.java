/*
 * Connects the MXP push plugin contract to Android: it registers the device with a push server
 * over HTTP, turns incoming push intents into system notifications, hands tapped pushes to the web
 * page as a JavaScript event, and manages locally saved push data. Registration goes from
 * onDeviceTokenReceive or onUpdateRegistration to sendToThirdServer, which fills the shared
 * pushProtocol JSON and posts it asynchronously. An incoming push goes from onPushMessageReceive
 * to getPendingIntent and getNotification. One notifyID links the notification, the PendingIntent
 * request code, the extra passed to the activity and the saved feedback entry. Outcomes for the
 * bridge are left in returnData and read through getResultData, with errors shaped as an error
 * object holding code and message. setContext must run first because it creates the feedback
 * store.
 */
package com.wellevel.mxp.module.pushnotification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.http.LenientTrustManager;
import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPNotificationChannel;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.localnotification.LocalNotificationUtil;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.push.MXPPushPlugin;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MXP FrameWork PushNotification Module
 *
 */
public class MPushNotification extends MXPPushPlugin implements MXPPushPluginForBridgeIF {
	private static final String PROJECT_NAME = "MPushNotification";
	/** Whether every notification gets its own ID */
	private static boolean multi = true;

    /** Keys of the registration protocol */
	private enum PushRegKey {
		/** Service ID */
		serviceId,
		/** Device ID */
		deviceId,
		/** Service Type */
		serviceType,
		/** Service Version */
		serviceVersion,
		/** Device Token */
		deviceToken,
		/**
		 * Constant names are used verbatim as JSON keys through name(), so renaming one changes
		 * the registration body sent to the server. cleanOldRegistration through custom5 are the
		 * keys setRegistrationCustomInfo copies from the caller's custom info.
		 */
		cleanOldRegistration,
		userGroupId,
		userId,
		custom1,
		custom2,
		custom3,
		custom4,
		custom5,
		tag
	}
    /** Keys of the received push extras */
	private enum PushReceiveKey {
		/**
		 * Constant names are the intent extra keys read from the received push, so they must match
		 * the sender's payload field names exactly, including case.
		 */
		AlertTitle,
		AlertText,
		Image,
		Sound,
		mxpPushImageUri,
		mxpPushVisibility
	}

	/**
	 * Sets whether each notification gets its own ID; when false, every notification uses ID 0.
	 *
	 * @param multi whether each notification gets its own ID
	 */
	private synchronized static void setMulti(boolean multi) {
		// The field is static, so the choice applies to every instance and holds until the next
		// call. getNotificationID reads it for each push.
		MPushNotification.multi = multi;
	}


    /**
     * Host name verifier that accepts every host
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

	/**
	 * Holds the latest outcome for getResultData. Each path that calls sendResult writes this
	 * field first, so a callback that reads getResultData sees that path's result.
	 */
	private JSONObject returnData = null;
	/**
	 * Null until setContext runs, so setContext must come before receiving pushes with feedback
	 * enabled, deleting data, counting notifications or handling a registration response that
	 * carries a feedback-url.
	 */
	MPushNotificationFeedback mPushFeedback = null;
	/**
	 * JSON format to make a protocol
	 */
	JSONObject pushProtocol = new JSONObject();

	/** Trust all servers */
	// Create a trust manager that does not validate certificate chains.
    TrustManager[] trustAllCerts = new TrustManager[] {
    		new LenientTrustManager(null,true, true)
    };

    @Override
    public void setContext(Context context){
    	super.setContext(context);
		// Each call replaces the feedback store with one bound to the given context.
		mPushFeedback = new MPushNotificationFeedback(context);
    }

    @Override
    public JSONObject getResultData() {
        return (JSONObject)returnData;
    }
    
    /**
     * Returns the registration protocol.
     *
     * @return         registration protocol JSON
     */
    private JSONObject getPushProtocol() {
    	return pushProtocol;
    }
    /**
     * Sends the registration data to the push server.
     * 
     */
    private void sendToThirdServer(final String url, final String deviceToken,
    		final String deviceId, final String serviceId,
			final MXPPushPluginForBridgeCallbackIF callbackIF, final String callbackId){
    	// With push disabled the method returns silently: it sends no request, leaves returnData
    	// unchanged and calls no callback.
    	if (!MxpBaseProperties.pushUse) {
    		return;
    	}
        MHttpManager reqManager = new MHttpManager();
        try {
            JSONObject resuJson = null;
            reqManager.setRequestMethod("POST");
            reqManager.setRequestURL(url);
            reqManager.setRequestHeader("Content-Type", "application/json");
            // makeJsonProtocol adds the base fields on top of whatever pushProtocol already holds.
            // Custom keys set by onUpdateRegistration therefore stay in the body. On the automatic
            // path, keys left from an earlier update are sent as well.
            if (makeJsonProtocol(deviceToken, deviceId, serviceId))
				resuJson = getPushProtocol();
            if (resuJson != null) {
    			LogUtil.log(PROJECT_NAME, "Push registration Request = " + resuJson.toString());
                reqManager.setBodyData(resuJson.toString());        		
            }
            // The request runs asynchronously: this method returns once it is started, and the
            // outcome arrives later through the listener methods below.
            reqManager.requestAsynchronous(new RequestInfo.RequestListener() {
				
				@Override
				public void requestSuccessed(HashMap<?, ?> hashMap) {
					JSONObject rtnJSONObject = null;
					String responseString = null;
					HashMap<?, ?> res = hashMap;
					int resCode;
					
					try {
						if (res!=null) {
							LogUtil.log(PROJECT_NAME, "Push registration Response = " + res);						
						}
						
						// The status is unboxed from the result map. A missing status, or a null
						// map, throws here and ends in the UNKNOWN_ERROR branch below.
						resCode = (Integer) res.get("status");

						// When HttpUtil rejects the status and a body is present, the parsed body
						// becomes returnData and failure is reported.
						if (!HttpUtil.isSuccessHttpCode(resCode)) {
							if (res.containsKey("response")) {
								responseString = (String)res.get("response");
								rtnJSONObject = new JSONObject(responseString);
										returnData = rtnJSONObject;
		            					if (callbackIF!=null && callbackId!=null) {
		            						callbackIF.sendResult(false, callbackId);
		            					}
							}
							return;
						}
						
						if (res.containsKey("response")) {
							responseString = (String)res.get("response");
							rtnJSONObject = new JSONObject(responseString);
							returnData = rtnJSONObject;
							// A successful status still counts as a failure when the parsed body
							// carries an error key.
							if (rtnJSONObject.has("error")) {
								if (callbackIF!=null && callbackId!=null) {
									callbackIF.sendResult(false, callbackId);
								}
								return;
							}
							if (rtnJSONObject.has("feedback-url")) {
								String serverFeedbackUrl = rtnJSONObject.getString("feedback-url");
								String currentFeedbackUrl = mPushFeedback.getFeedbackUrl();
								// Store the server's feedback URL only when it is set and has changed
								if (!"".equals(serverFeedbackUrl) && !serverFeedbackUrl.equals(currentFeedbackUrl)) {
									mPushFeedback.setFeedbackUrl(serverFeedbackUrl);
								}
							}
							if (callbackIF!=null && callbackId!=null) {
								callbackIF.sendResult(true, callbackId);
							}
						} else {
							// When there is no response body, the raw result map itself becomes
							// returnData and the call reports failure.
							rtnJSONObject = new JSONObject(res);
							returnData = rtnJSONObject;
							
        					if (callbackIF!=null && callbackId!=null) {
        						callbackIF.sendResult(false, callbackId);
        					}
						}
					} catch (Exception e) {

						// Any exception above, such as a response body that is not valid JSON, is
						// reported as UNKNOWN_ERROR with failure sent to the callback.
						LogUtil.log(PROJECT_NAME, e);
						try {
							JSONObject errRtnJSONObject = new JSONObject();
							JSONObject errorRtnJSONObject = new JSONObject();
							errorRtnJSONObject.put("code", PushRegErr.UNKNOWN_ERROR.getCode());
							errorRtnJSONObject.put("message", PushRegErr.UNKNOWN_ERROR.getMessage());
							errRtnJSONObject.put("error", errorRtnJSONObject);
							returnData = errRtnJSONObject;
						} catch (JSONException e2) {
							LogUtil.log(PROJECT_NAME, e2);
						}
						if (callbackIF!=null && callbackId!=null) {
							callbackIF.sendResult(false, callbackId);
						}
					}
				}
				@Override
				public void requestReceiveDataSize(HashMap<?, ?> arg0, int arg1,
						int arg2, int arg3) {
					
				}
				
				@Override
				public void requestSendDataSize(HashMap<?, ?> arg0, int arg1,
						int arg2, int arg3) {
					
				}
				
				@Override
				public void requestFailed(HashMap<?, ?> arg0) {
					// Transport-level failure: the map passed in is not read, and a
					// CONNECTION_ERROR object becomes the result.
					JSONObject rtnJSONObject = new JSONObject();
					JSONObject errorRtnJSONObject = new JSONObject();
					try {
						errorRtnJSONObject.put("code", PushRegErr.CONNECTION_ERROR.getCode());
						errorRtnJSONObject.put("message", PushRegErr.CONNECTION_ERROR.getMessage());
						rtnJSONObject.put("error", errorRtnJSONObject);
						returnData = rtnJSONObject;
						if (callbackIF!=null && callbackId!=null) {
							callbackIF.sendResult(false, callbackId);
						} 
					} catch (JSONException e2) {
						MXPReportHandler.getInstance().reportThrowable(e2);
						LogUtil.log(PROJECT_NAME, e2);
					}
				}
			});
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
            JSONObject rtnJSONObject = new JSONObject();
            JSONObject errorRtnJSONObject = new JSONObject();
			try {
				// A JSONException raised while building the request body is reported as
				// INVALID_CUSTOM_DATA_ERROR.
				errorRtnJSONObject.put("code", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
				errorRtnJSONObject.put("message", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
				rtnJSONObject.put("error", errorRtnJSONObject);
				returnData = rtnJSONObject;
				if (callbackIF!=null && callbackId!=null) {
					callbackIF.sendResult(false, callbackId);
				}
			} catch (JSONException e1) {
				MXPReportHandler.getInstance().reportThrowable(e1);
				LogUtil.log(PROJECT_NAME, e1);
			}
		} catch (PackageManager.NameNotFoundException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
            JSONObject rtnJSONObject = new JSONObject();
            JSONObject errorRtnJSONObject = new JSONObject();
			try {
				// This error object uses a responseCode key and carries no message, unlike the
				// other error objects in this class.
				errorRtnJSONObject.put("responseCode", PushRegErr.UNKNOWN_ERROR.getCode());
                rtnJSONObject.put("error", errorRtnJSONObject);
				returnData = rtnJSONObject;
				if (callbackIF!=null && callbackId!=null) {
					callbackIF.sendResult(false, callbackId);
				}
			} catch (JSONException e2) {
				MXPReportHandler.getInstance().reportThrowable(e2);
				LogUtil.log(PROJECT_NAME, e2);
			}
		}
    }
    
    @Override
    public boolean onDeviceTokenReceive(String url, String deviceToken,
            String deviceId, String serviceId) {
        // if Auto Registration is not use, skip this function (auto-set)
        if (MxpBaseProperties.autoRegistration==false) {
            // When automatic registration is off, the method skips the server and still returns
            // true, so the return value does not tell the two cases apart.
            return true;
        }
        // No callback is passed, so an automatic registration reports its outcome only through
        // returnData.
        sendToThirdServer(url, deviceToken, deviceId, serviceId, null, null);
        return true;
    }
    
    /**
     * Not supported; reports PUSH_NOT_SUPPORT_FUNCTION_ERROR.
     * 
     */
	@Override
	public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		JSONObject rtnJSONObject = new JSONObject();
		JSONObject errorRtnJSONObject = new JSONObject();
		try {
			errorRtnJSONObject.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
			errorRtnJSONObject.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
			rtnJSONObject.put("error", errorRtnJSONObject);
			returnData = rtnJSONObject;
		} catch (JSONException e) {
		}
		// callbackIF is invoked without a null check here, so callers must pass one.
		callbackIF.sendResult(false, callbackId);
		return true;		

	}
    
	/**
	 * Not supported; reports PUSH_NOT_SUPPORT_FUNCTION_ERROR.
	 * 
	 */
	@Override
	public boolean sendFeedbackData(JSONObject feedbackCustomData, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		JSONObject rtnJSONObject = new JSONObject();
		JSONObject errorRtnJSONObject = new JSONObject();
		try {
			errorRtnJSONObject.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
			errorRtnJSONObject.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
			rtnJSONObject.put("error", errorRtnJSONObject);
			returnData = rtnJSONObject;
		} catch (JSONException e) {
		}
		callbackIF.sendResult(false, callbackId);
		return true;		
	}

	@Override
	public boolean onPushMessageReceive(Intent intent, Class cls, String iconFileName) {
		LogUtil.log(PROJECT_NAME, "MPushNotification onPushMessageReceive call");
		// if the push received object is not mine, skip the function (auto-set)
		if (intent.hasExtra("from")) {
			String intentVal = intent.getStringExtra("from");
			boolean isMine = isPushMessageMine(intentVal);
            LogUtil.log(PROJECT_NAME, "isMine : "+isMine);
			if (!isMine) {
				return true;
			}
			try {
                final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The ID is chosen once and reused as the notification ID, the PendingIntent
				// request code, the pushNotificationId extra and the feedback entry key.
				final int notifyID = getNotificationID();
				LogUtil.log(PROJECT_NAME, "notifyID : "+notifyID);
                final PendingIntent contentIntent = getPendingIntent(intent, cls, notifyID);
                // When this app is in the foreground, the activity is opened at once through the
                // PendingIntent and no notification is posted.
                if (isSendDirectly()) {
                    contentIntent.send();
				} else {
					// The notification is built off the calling thread because getNotification may
					// download the mxpPushImageUri image over the network.
					Thread notifyThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Awake not lock screen
								if(MxpBaseProperties.forceWakeScreenOnPushReceive){
									LocalNotificationUtil.acquireWakeLock(context, PROJECT_NAME);
								}
								// Exceptions thrown while building or posting are caught below,
								// and in that case the notification is not shown.
								Notification n = getNotification(intent, iconFileName, contentIntent);

								notificationManager.notify(notifyID, n);
							} catch (Exception e) {
                                MXPReportHandler.getInstance().reportThrowable(e);
                                LogUtil.log(PROJECT_NAME, e);
							}
						}
					});
                    notifyThread.start();
                }
				// save receive push data in the local 
				if (MxpBaseProperties.usePushFeedback) {
					// Saving runs on the calling thread whichever branch above ran, so a push
					// opened directly in the foreground is saved too. Each extra is copied as-is
					// under its own key.
					JSONObject pushData = new JSONObject();
					Set<String> extrasKeyStr = intent.getExtras().keySet();
					for (String key : extrasKeyStr) {
						pushData.put(key, intent.getExtras().get(key));
					}
					mPushFeedback.receivedPushDataSaveToFile(String.valueOf(notifyID), pushData);
				}
			} catch (Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(PROJECT_NAME, e);
			}
		}
		return true;
	}

	@Override
	public boolean onPushMessageNotify(MXPBaseActivity callingActivity, Intent intent) {
        LogUtil.log(PROJECT_NAME, "excutePushNotificationCB Called ");
        try {
            JSONObject pushData = new JSONObject();
            Set<String> extrasKeyStr = intent.getExtras().keySet();
            for (String key : extrasKeyStr) {
                // Skips the framework keys placed on the activity intent, such as isPush from
                // getPendingIntent. pushNotificationId is kept, which gives the page the ID that
                // deletePushNotificationData expects.
                if (key.equals("isNewIntent") || key.equals("isPush") || key.equals("loadUrlTimeoutValue")) {
                    continue;
                }
                pushData.put(key, intent.getExtras().get(key));
            }
            String jsonString = pushData.toString();
            LogUtil.log(PROJECT_NAME, "pushNotificationCallBack"+"(" + jsonString + ")");
            // Delivers the push to the page by evaluating a call to Mxp.fireMessageEvent, with the
            // payload inlined as a JavaScript object literal.
            callingActivity.sendJavascript("Mxp.fireMessageEvent('push', "+jsonString+", false);");
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
        }
        return true;
	}

    private boolean makeJsonProtocol(String deviceToken, String deviceId, String serviceId)
            throws PackageManager.NameNotFoundException, JSONException {
        // Reads the app's versionName as serviceVersion. NameNotFoundException and JSONException
        // propagate to sendToThirdServer, which turns them into error results.
        String versionName = MXPApplication.getContext().getPackageManager()
                .getPackageInfo(MXPApplication.getContext().getPackageName(), 0).versionName;
        pushProtocol.put(PushRegKey.serviceId.name(), serviceId);
        pushProtocol.put(PushRegKey.deviceId.name(), deviceId);
        pushProtocol.put(PushRegKey.deviceToken.name(), deviceToken);
        // serviceType is the same fixed value for every registration sent from this class.
        pushProtocol.put(PushRegKey.serviceType.name(), "GCM");
        pushProtocol.put(PushRegKey.serviceVersion.name(), versionName);
        // Always returns true; failures surface only as exceptions.
        return true;
    }

    private boolean isPushMessageMine(String intentVal) {
        // Compares the push sender with the app's gcm_defaultSenderId string resource.
        // getIdentifier returns 0 when that resource is absent, which leaves senderId empty.
        int resourceId = context.getResources().getIdentifier("gcm_defaultSenderId", "string",
        		context.getPackageName());
        String senderId = "";
        if (resourceId > 0) {
        	senderId = context.getResources().getString(resourceId);
        }
        if (senderId.equals(intentVal) == true) {
            return true;
        }
        return false;
    }

    private int getPushIconID(Intent intent, String pushIconFileName) {
		int resourceId = -1;
		Resources defaultResourcs = context.getResources();
		
		// Default Icon Setting
		if (pushIconFileName.contains(".") == true) {
			// Strips only the last extension: push.icon.png becomes push.icon.
			pushIconFileName = pushIconFileName.substring(0, pushIconFileName.lastIndexOf('.'));
		}
		// The name is looked up without a default resource type. An ID of 0 or below falls back to
		// the default icon chosen next.
		resourceId = defaultResourcs.getIdentifier(pushIconFileName, null, context.getPackageName());
		// Target Version is 21 or later are use other icon
		int defaultIconId;
		// Apps targeting API 21 or later use the material_push_icon drawable; others use the icon
		// drawable.
		if(getTargetVersion() >= 21) {
            defaultIconId = defaultResourcs.getIdentifier("material_push_icon", "drawable", context.getPackageName());
        } else {
            defaultIconId = defaultResourcs.getIdentifier("icon", "drawable", context.getPackageName());
        }
		if (resourceId <= 0) {
			resourceId = defaultIconId;
		}
		
		// Icon Setting from Push data
		String iconFileName = intent.getStringExtra(PushReceiveKey.Image.name());
		// Check whether Icon has a file name
		if (iconFileName != null && iconFileName.length() > 0) {
			if (iconFileName.contains(".") == true) {
				iconFileName = iconFileName.substring(0, iconFileName.lastIndexOf('.'));
			}
			// Check whether is registered in Drawable
			int imageResourceId = defaultResourcs.getIdentifier(iconFileName, "drawable", context.getPackageName());
			if (imageResourceId > 0) {
				resourceId = imageResourceId;
			}
		}
		// The ID may still be 0 when neither the configured icon nor the default drawable exists.
		return resourceId;
	}

    private String getAlertTitle(Intent intent) {
        String alertTitle = intent.getStringExtra(PushReceiveKey.AlertTitle.name());
        // A missing title falls back to the application label, so the notification never has an
        // empty title from this path.
        if (alertTitle == null) {
            PackageManager pm = context.getPackageManager();
            alertTitle = pm.getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return alertTitle;
    }

    private String getAlertText(Intent intent) {
        String alertText = intent.getStringExtra(PushReceiveKey.AlertText.name());
        if (alertText == null) {
            // A missing text becomes an empty string, so the builder and the big-picture summary
            // never receive null.
            alertText = "";
        }
        return alertText;
    }

	private int getNotificationID() {
		// With multi off, every push uses ID 0. Each new notification then replaces the previous
		// one and reuses the same feedback key.
		int notifyID = 0;
		if (multi == true) {
            // Set to notification ID time
			notifyID = (int)System.currentTimeMillis();
		}
		return notifyID;
	}

    private PendingIntent getPendingIntent(Intent intent, Class cls, int notifyID) {
        Class callClass = cls;
        // Fall back to Notification.class when no activity class is given
        if (cls == null) {
            callClass = Notification.class;
        }
        Intent activityIntent = new Intent(context,callClass);
        // Pass the push extras on to the activity
        activityIntent.putExtras(intent.getExtras());
        // isPush and pushNotificationId go to the activity along with the push extras.
        // onPushMessageNotify drops isPush before passing the extras to the page.
        activityIntent.putExtra("isPush", true);
        // SINGLE_TOP delivers the tap to an existing instance at the top of the stack instead of
        // starting a new one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.putExtra("pushNotificationId", notifyID);
        final PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Using notifyID as the request code keeps one PendingIntent per notification.
            // FLAG_UPDATE_CURRENT refreshes the extras when an ID repeats, such as 0 with multi
            // off. Android 12 and later require an explicit mutability flag.
            contentIntent = PendingIntent.getActivity(context, notifyID, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, notifyID, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    private Uri getSoundURI(Intent intent) {
        Uri defaultSoundURI;
        // The default notification sound is used unless a raw resource named by the Sound extra
        // exists. For example, bell.mp3 resolves to raw/bell.
        defaultSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String soundFileName = intent.getStringExtra(PushReceiveKey.Sound.name());
        if (soundFileName != null && soundFileName.length() > 0) {
            if (soundFileName.contains(".") == true) {
                soundFileName = soundFileName.substring(0, soundFileName.lastIndexOf('.'));
            }
            int soundId = context.getResources().getIdentifier(soundFileName, "raw", context.getPackageName());
            if (soundId > 0) {
                // Builds an android.resource URI from the resource ID. Only the pre-26 builder
                // applies this URI; from API 26 the channel decides the sound.
                defaultSoundURI = Uri.parse("android.resource://" + context.getPackageName() + '/' + soundId);            	
            }
        }
        return defaultSoundURI;
    }
    
    private InputStream getHTTPSInputStream(URL url) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException  {
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        
        // getContent returns whatever object the connection maps the content to. Anything other
        // than a stream is turned into an IOException.
        Object obj = https.getContent();
        if(obj instanceof InputStream){
        	return (InputStream)obj;
        } else {
			throw new IOException("URLConnection response is not instanceof InputStream");
		}
    }

    private InputStream getHTTPInputStream(URL url) throws MalformedURLException, IOException  {
        URLConnection connection = url.openConnection();

		Object obj = connection.getContent();
		if(obj instanceof InputStream){
			return (InputStream)obj;
		}else{
			throw new IOException("URLConnection response is not instanceof InputStream");
		}
    }
    
	private InputStream getInputStream(String imageURI) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException {
		InputStream is = null;

        URL url = new URL(imageURI);

        // Only the http and https schemes are accepted. Any other scheme raises IOException, which
        // getNotification catches, so the notification appears without a picture.
        if(url.getProtocol().equalsIgnoreCase("https")){
        	is = getHTTPSInputStream(url);
        } else if(url.getProtocol().equalsIgnoreCase("http")){
        	is = getHTTPInputStream(url);
        } else {
			throw new IOException("protocol in not invalidate");
		}
        
		return is;
	}

    private Notification getNotification(Intent intent, String pushIconFileName,
                                         PendingIntent contentIntent) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException {
        int pushIconID = getPushIconID(intent, pushIconFileName);
        String alertTitle = getAlertTitle(intent);
        String alertText = getAlertText(intent);
        final Uri defaultSoundURI = getSoundURI(intent);

        Notification.Builder builder = getNotificationBuilder(pushIconID, alertTitle, alertText, contentIntent, defaultSoundURI);
        if (builder == null) {
            return null;
        }

        // Field load the image file from the server
        Bitmap bitmap = null;
        // A failed download or an image that cannot be decoded leaves bitmap null, and the
        // notification keeps its plain layout.
        if (intent.hasExtra(PushReceiveKey.mxpPushImageUri.name())) {
            String imageURL = intent.getStringExtra(PushReceiveKey.mxpPushImageUri.name());
            try {
                InputStream is = getInputStream(imageURL);
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(PROJECT_NAME, e);
            }

            if (bitmap != null) {
                // The expanded view shows the picture, with the alert title as the big title and
                // the alert text as the summary.
                Notification.BigPictureStyle picStyle = new Notification.BigPictureStyle();
                picStyle.setBuilder(builder);
                picStyle.setBigContentTitle(alertTitle);
                picStyle.setSummaryText(alertText);
                picStyle.bigPicture(bitmap);
                builder.setStyle(picStyle);
            }
        }

		// mxpPushVisibility
		if(intent.hasExtra(PushReceiveKey.mxpPushVisibility.name())){
			String mxpPushVisibility = intent.getStringExtra(PushReceiveKey.mxpPushVisibility.name());
			// The value is lowercased with Locale.ENGLISH, so matching does not depend on the
			// device locale, for example Turkish lowercasing of I. PUBLIC maps to public
			// visibility and Secret to secret; any other value maps to private.
			builder.setVisibility("public".equals(mxpPushVisibility.toLowerCase(Locale.ENGLISH)) ? Notification.VISIBILITY_PUBLIC : "secret".equals(mxpPushVisibility.toLowerCase(Locale.ENGLISH)) ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PRIVATE);
		}

        return builder.build();
    }

    private Notification.Builder getNotificationBuilder(int pushIconID, String alertTitle,
                                                        String alertText, PendingIntent contentIntent, Uri defaultSoundURI) {
        Notification.Builder builder = null;
        // Before API 26, vibration and sound are set on the builder. From API 26 they come from
        // the notification channel instead.
        if (Build.VERSION.SDK_INT < 26) {
            builder = new Notification.Builder(context)
                    .setSmallIcon(pushIconID)
                    .setTicker(alertTitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(alertTitle)
                    .setContentText(alertText)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(contentIntent)
                    .setSound(defaultSoundURI);
        } else {
			// A channel object is created each time a notification is built, and its ID ties the
			// builder to that channel.
			MXPNotificationChannel mxpNotificationChannel = new MXPNotificationChannel(context.getApplicationContext());
			NotificationChannel channel = mxpNotificationChannel.createChannel();

			builder = new Notification.Builder(context, channel.getId())
					.setSmallIcon(pushIconID)
					.setTicker(alertTitle)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(alertTitle)
					.setContentText(alertText)
					.setContentIntent(contentIntent);
        }

		// Makes the timestamp visible in both branches.
		builder.setShowWhen(true);
        return builder;
    }

	@Override
	public boolean onUpdateRegistration(String url, String deviceToken,
            String deviceId, String serviceId, JSONObject customInfo, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		try {
			JSONObject rtnJSONObject = new JSONObject();
            // Push is not in use
            if (MxpBaseProperties.pushUse == false) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
                return false;
            }
            // The device token validation
            if (MxpBaseProperties.deviceToken == null || "".equals(MxpBaseProperties.deviceToken)) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
                if (callbackIF!=null) {
                    callbackIF.sendResult(false, callbackId);
                }
                return false;
            }
            // A fresh protocol object drops the keys of any earlier registration before the custom
            // info and base fields are added.
            pushProtocol = null;
            pushProtocol = new JSONObject();
            // setRegistrationCustomInfo either returns true or throws. A throw, for example from a
            // cleanOldRegistration value that is not boolean or from a null customInfo, lands in
            // the Throwable catch below.
            if (setRegistrationCustomInfo(customInfo)) {
                sendToThirdServer(url, deviceToken, deviceId, serviceId, callbackIF, callbackId);
            }

            // true means only that the request was started; the server's outcome arrives later
            // through the callback.
            return true;
		} catch (Throwable t) {
            MXPReportHandler.getInstance().reportThrowable(t);
		}
        return false;
	}

	@Override
	public boolean deletePushNotificationData(int notifyID) {
		try {
			JSONObject rtnJSONObject = new JSONObject();
            // Push is not in use
            if (MxpBaseProperties.pushUse == false) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
                return false;
            }
			// Remove the saved push data and, on success, its notification
			boolean isSuccess = mPushFeedback.removeSavedPushData(String.valueOf(notifyID));
			if (isSuccess) {
				final NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notifyID);
			}
            // Returns the store's result; the shown notification is cancelled only when the store
            // reports that the removal succeeded.
            return isSuccess;
		} catch (Throwable t) {
            MXPReportHandler.getInstance().reportThrowable(t);
		}
        return false;
	}

    private boolean setRegistrationCustomInfo(JSONObject customInfo) throws JSONException {
		// Copies only the listed keys into the body. cleanOldRegistration is read with getBoolean
		// and the rest with getString; absent keys are left out of the body.
		if (customInfo.has(PushRegKey.cleanOldRegistration.name())) {
			boolean cleanOldRegistration = customInfo.getBoolean(PushRegKey.cleanOldRegistration.name());
			pushProtocol.put(PushRegKey.cleanOldRegistration.name(), cleanOldRegistration);
		}
		if (customInfo.has(PushRegKey.userGroupId.name())) {
			String userGroupId = customInfo.getString(PushRegKey.userGroupId.name());
			pushProtocol.put(PushRegKey.userGroupId.name(), userGroupId);
		}
		if (customInfo.has(PushRegKey.userId.name())) {
			String userId = customInfo.getString(PushRegKey.userId.name());
			pushProtocol.put(PushRegKey.userId.name(), userId);
		}
		
        if (customInfo.has(PushRegKey.custom1.name())) {
            String custom1 = customInfo.getString(PushRegKey.custom1.name());
            pushProtocol.put(PushRegKey.custom1.name(), custom1);
        }
        if (customInfo.has(PushRegKey.custom2.name())) {
            String custom2 = customInfo.getString(PushRegKey.custom2.name());
            pushProtocol.put(PushRegKey.custom2.name(), custom2);
        }
        if (customInfo.has(PushRegKey.custom3.name())) {
            String custom3 = customInfo.getString(PushRegKey.custom3.name());
            pushProtocol.put(PushRegKey.custom3.name(), custom3);
        }
        if (customInfo.has(PushRegKey.custom4.name())) {
            String custom4 = customInfo.getString(PushRegKey.custom4.name());
            pushProtocol.put(PushRegKey.custom4.name(), custom4);
        }
        if (customInfo.has(PushRegKey.custom5.name())) {
            String custom5 = customInfo.getString(PushRegKey.custom5.name());
            pushProtocol.put(PushRegKey.custom5.name(), custom5);
        }

		// Collect the entries that are not registration keys
		Iterator<String> iterator = customInfo.keys();
		JSONObject newCustomInfo = new JSONObject();
		while(iterator.hasNext()){
			String key = iterator.next();
			if (!key.equals(PushRegKey.cleanOldRegistration.name()) && !key.equals(PushRegKey.userGroupId.name())
					&& !key.equals(PushRegKey.userId.name()) && !key.equals(PushRegKey.custom1.name())
					&& !key.equals(PushRegKey.custom2.name()) && !key.equals(PushRegKey.custom3.name())
					&& !key.equals(PushRegKey.custom4.name()) && !key.equals(PushRegKey.custom5.name())) {
				Object val = customInfo.get(key);
				newCustomInfo.put(key,  val);
			}
		}
        return true;
	}
    
    /**
     * onPushMessageReceive uses this to choose between opening the activity directly and posting a
     * notification.
     */
    public boolean isSendDirectly() {
        return isSendDirectlyOverLolipop();
	}

    private boolean isSendDirectlyOverLolipop() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
		// Returns true as soon as any foreground process lists this app's package.
		for(ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procs){
			if(runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				for(String pkg: runningAppProcessInfo.pkgList){
					if(pkg.equals(context.getPackageName())){
						return true;
					}
				}
			}
		}

		return false;
	}

    private boolean isSendDirectlyUnderLolipop() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> procs = am.getRunningTasks(1);
		if (procs != null) {
			ActivityManager.RunningTaskInfo info = procs.get(0);
			String pkg = info.topActivity.getPackageName();
			boolean isTask = info.topActivity.getClassName().equals(info.baseActivity.getClassName());
			if (isTask && pkg.equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setPushBadgeNumber(int pushBadgeNumber) {
		try {
			JSONObject rtnJSONObject = new JSONObject();
            // Push is not in use
            if (MxpBaseProperties.pushUse == false) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
            }
            // Whatever the push setting, the result ends as PUSH_NOT_SUPPORT_FUNCTION_ERROR, and
            // the method returns false on every path.
            JSONObject errorRtnJSONObject = new JSONObject();
            errorRtnJSONObject.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
            errorRtnJSONObject.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
            rtnJSONObject.put("error", errorRtnJSONObject);
            returnData = rtnJSONObject;
		} catch (Throwable t) {
            MXPReportHandler.getInstance().reportThrowable(t);
		}
        return false;
	}

    @Override
    public boolean getPushNoticationNumber() {
        try {
            JSONObject rtnJSONObject = new JSONObject();
            // Push is not in use
            if (MxpBaseProperties.pushUse == false) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
            }
            // The count comes from mPushFeedback. The result replaces returnData under
            // pushNotificationNumber, and the method returns true.
            int size = mPushFeedback.getRemainingNotificationCount();
            rtnJSONObject = new JSONObject();
            rtnJSONObject.put("pushNotificationNumber", size);
            returnData = rtnJSONObject;

            return true;
        } catch (Throwable t) {
            MXPReportHandler.getInstance().reportThrowable(t);
        }
        return false;

    }

	@Override
	public boolean setPushMultiNotification(boolean multiNotification) {
		try {
			JSONObject rtnJSONObject = new JSONObject();
            // Push is not in use
            if (MxpBaseProperties.pushUse == false) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
                return false;
            }
			// The new setting affects only later pushes; IDs already issued are unchanged.
			MPushNotification.setMulti(multiNotification);
            return true;
		} catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
        return false;
	}

	@Override
	public boolean deleteAllPushNotificationData() {
		try {
			JSONObject rtnJSONObject = new JSONObject();
            // Push is not in use
            if (MxpBaseProperties.pushUse == false) {
                JSONObject errorRtnJSONObject = new JSONObject();
                errorRtnJSONObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                errorRtnJSONObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                rtnJSONObject.put("error", errorRtnJSONObject);
                returnData = rtnJSONObject;
                return false;
            }
			// cancelAll clears every notification this app has posted, not only pushes. It runs
			// only when the store reports success.
			boolean isSuccess = mPushFeedback.clearAll();
			if (isSuccess) {
				// Cancel all shown notifications
				final NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			}
			return isSuccess;
		} catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
        return false;
    }

    /**
     * [getFCMToken for MXP]
     * reads the token stored under "preferences_firebase_messaging_token"
     */	
	@Override
	public boolean getFCMToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the placeholder Not Initialized when nothing is stored under that key in the
		// default shared preferences.
		String fcmToken = prefs.getString("preferences_firebase_messaging_token", "Not Initialized");

		try {
			JSONObject rtnJSONObject = new JSONObject();
			rtnJSONObject.put("FCMToken", fcmToken);
			returnData = rtnJSONObject;
			return true;
		} catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
		return false;
	}

    /**
     * [getAPNSToken for MXP]
     * This method is only for iOS Platform.
     * If the platform is android, return true.
     */	
	@Override
	public boolean getAPNSToken() {
		try {
			JSONObject rtnJSONObject = new JSONObject();
			rtnJSONObject.put("APNSToken", "This is android device. use getFCMToken function.");
			returnData = rtnJSONObject;
			return true;
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
		return false;
	}

	//Common Push Methods
	@Deprecated
	@Override
	public boolean onPushServerRegist(HashMap hash) {
		// Kept for the interface: it does nothing and reports success.
		return true;
	}

	@Override
    public boolean getPushServiceInfo() {
        // Always returns false and leaves returnData unchanged.
        return false;
    }
    
	// Android does not support the topic push.
	// Topic push will be discarded.
    @Override
	public boolean subscribeTopic(JSONObject publicTopics, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		return false;
	}

	// Android does not support the topic push.
	// Topic push will be discarded.
    @Override
	public boolean unsubscribeTopic(JSONObject topic, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		return false;
	}

	// Android does not support the topic push.
	// Topic push will be discarded.
    @Override
	public boolean updatePushAgree(JSONObject pushAgreeTopics, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		return false;
	}

	// Android does not support the topic push.
	// Topic push will be discarded.
	@Override
	public boolean getTopicList(JSONObject reqId, MXPPushPluginForBridgeCallbackIF callbackIF, String callbackId) {
		return false;
	}

    private int getTargetVersion(){
        int targetSDKVersion = 0;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Falls back to 0 when ApplicationInfo is missing, which makes getPushIconID pick the icon
        // drawable.
        if(applicationInfo != null){
            targetSDKVersion = applicationInfo.targetSdkVersion;
        }

        return targetSDKVersion;
    }
}
