/*
 * Connects the app's push layer to a custom push server over JSON POSTs and turns incoming push
 * intents into Android notifications or direct activity launches. getCustomServerData fetches
 * service info, and on a "200" reply requestServerData saves the returned URLs and deviceId into
 * the preference manager. Registration, topic, agreement and feedback calls later read those URLs
 * back and post through the same requestServerData path. Every bridge call reports through the
 * shared returnData field, and through cb when one is given. Received pushes pass through
 * onPushMessageReceive, which may also store the payload and send a receipt feedback record.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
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
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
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
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Instance state is shared across calls: returnData holds the latest outcome and pushProtocol
  * holds the registration body under construction. setContext should run first, because most
  * methods read context directly.
  */
 public class MPushNotificationDMS extends MXPPushPlugin implements MXPPushPluginForBridgeIF {

     private static final String PROJECT_NAME = "MPushNotificationDMS" ;

     /**
      * Static, so one setting covers every instance. It is written through the synchronized
      * setMulti and read by getNotificationID to choose between unique and fixed notification ids.
      */
     private static boolean multi = true;
     /**
      * Each bridge call overwrites this. Asynchronous HTTP outcomes write it later from the
      * listener, so a read made right after a call can still see the previous value.
      */
     private JSONObject returnData = null;

     /**
      * Also rebuilt on demand by several methods when it is still null, for example if setContext
      * has not run.
      */
     MPushNotificationFeedbackDMS mPushFeedbackDMS = null;
     private MPushFeedbackPrefManager mPushPref = null;

     private static synchronized void setMulti(boolean flag){
         multi = flag;
     }

     /**
      * Captured once when the class loads, so later changes to the default verifier do not affect
      * it.
      */
     private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

     /**
      * Every check is passed straight to the captured platform verifier, so this verifier returns
      * whatever the platform default returns.
      */
     static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
         @Override
         public boolean verify(String hostname, SSLSession session) {
             return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
         }
     };

     /**
      * Compared with the silentPush extra in getNotification: "0" selects public visibility, "1"
      * selects secret, and any other value selects private.
      */
     public static final String SILENT_PUSH_DISABLED = "0" ;
     public static final String SILENT_PUSH_ENABLED = "1" ;

     /**
      * Builds the feedback helper and the preference manager once here. Other methods fall back to
      * lazy creation only where they check for null themselves.
      */
     @Override
     public void setContext(Context context) {
         super.setContext(context);

         mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
         mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
     }

     /**
      * Returns the live field and not a copy. It is null until some call has set a result.
      */
     @Override
     public JSONObject getResultData(){
         return returnData;
     }

     /**
      * Constant names are sent as JSON keys through name(), so renaming a constant changes the
      * request field the server receives.
      */
     private enum PushRegKey { deviceKey, deviceId, osType, appId, appVersion, fcmToken
         ,userId,pushUseFlag,userEmail,userName,isAutoReg };

     /**
      * These names must match the intent extra keys exactly, including the capital letters in
      * ImageUrl.
      */
     private enum PushReceiveKey { title, body, ImageUrl , targetSvc, pushReqId, silentPush };
     public static final String REQUEST_KEY_APP_ID = "appId" ;
     public static final String REQUEST_KEY_USER_ID = "userId" ;
     public static final String REQUEST_KEY_PUSH_AGREE = "agree" ;
     public static final String REQUEST_KEY_TOPIC_CODE_LIST = "topicCodeList" ;
     public static final String RESPONSE_KEY_TOPIC_LIST = "list" ;
     public static final String PUSH_PREF_KEY_SERVER_DEVICE_ID = "deviceId";
     public static final String PUSH_PREF_KEY_REG_URL = "registrationUrl" ;
     public static final String PUSH_PREF_KEY_SERVER_TOPIC_LIST_URL = "subsTopicListUrl" ;
     public static final String PUSH_PREF_KEY_SERVER_SUBSCRIBE_URL = "subscribeUrl";
     public static final String PUSH_PREF_KEY_SERVER_UNSUBSCRIBE_URL = "unSubscribeUrl";
     public static final String PUSH_PREF_KEY_SERVER_PUSH_AGREE_URL = "pushAgreeUrl";


     /**
      * Keys copied from a successful server reply into preferences, except "feedbackUrl", which is
      * stored in the feedback helper instead.
      */
     public final String[] URL_KEYS = new String[] { PUSH_PREF_KEY_REG_URL, "feedbackUrl"
             , PUSH_PREF_KEY_SERVER_TOPIC_LIST_URL, PUSH_PREF_KEY_SERVER_SUBSCRIBE_URL, PUSH_PREF_KEY_SERVER_UNSUBSCRIBE_URL, PUSH_PREF_KEY_SERVER_PUSH_AGREE_URL } ;


     /**
      * Registration body shared by setRegistrationCustomInfo and setRegistrationInfoToJson. It is
      * reset only in getCustomServerData and onUpdateRegistration, so a direct re-registration
      * from onDeviceTokenReceive keeps the custom fields set earlier.
      */
     JSONObject pushProtocol = new JSONObject();

     TrustManager[] trustAllCerts = platformTrustManagers();

     /**
      * Initialising with a null KeyStore loads the platform's default trust store. Because this
      * runs from a field initializer, any GeneralSecurityException becomes an
      * IllegalStateException while the instance is being constructed.
      */
     private static TrustManager[] platformTrustManagers() {
         try {
             TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
             tmf.init((KeyStore) null);
             return tmf.getTrustManagers();
         } catch (GeneralSecurityException e) {
             throw new IllegalStateException(e);
         }
     }


     /**
      * Returns the field itself, so the caller and later put calls work on the same object.
      */
     private JSONObject getPushProtocol(){


         return pushProtocol;
     }

     //region push server json data

     @Override
     public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF cb, String callbackId) {
         // With push turned off, this returns true without sending a request or ever calling cb.
         if(!MxpBaseProperties.pushUse){
             return true;
         }

         LogUtil.log(PROJECT_NAME, "getPushServiceInfo()" );

         // Clears any registration fields built earlier, so a registration that follows this fetch
         // starts from an empty body.
         pushProtocol = null;
         pushProtocol = new JSONObject();

         if(mPushFeedbackDMS == null){
             mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
         }
         JSONObject mySavedFeedbackData = new JSONObject();

         // The body carries only the app id, e.g. {"appId":"A1"}. If the put fails, the exception
         // is swallowed and an empty object is sent.
         JSONObject json = mySavedFeedbackData;
         try {
             json.put(REQUEST_KEY_APP_ID,MxpBaseProperties.appId);
         }catch (JSONException je){
         }

         // The reply supplies the registration, topic, agreement and feedback URLs that the later
         // calls read from preferences.
         requestServerData(MxpBaseProperties.pushServerURL, json,cb, callbackId);
         return true;
     }

     @Override
     public boolean getPushServiceInfo() {
         // Passes no callback, so the outcome is visible only through returnData.
         return getCustomServerData(null, null);
     }

     /**
      * Posts requestData as JSON and returns at once; the outcome arrives later in the listener.
      * cb is called only when both cb and callbackId are non-null, so an empty callbackId still
      * gets a callback.
      */
     private void requestServerData(String requestUrl, JSONObject requestData,
                                    final MXPPushPluginForBridgeCallbackIF cb, final String callbackId){
         if(mPushFeedbackDMS == null){
             mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
         }

         if(mPushPref == null){
             mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
         }

         // A null body is sent as "{}". This happens, for example, when sendRegistrationData could
         // not build its JSON.
         if(requestData == null){
             requestData = new JSONObject();
         }

         MHttpManager mHttp = new MHttpManager();

         try {

             // A null or empty URL throws and is caught below as CONNECTION_ERROR. A null URL
             // yields the message "null URL not found." because of string concatenation.
             if(requestUrl != null && !"".equals(requestUrl)){
                 mHttp.setRequestMethod("POST");
                 mHttp.setRequestURL(requestUrl);
                 mHttp.setRequestHeader("Content-Type", "application/json");
                 mHttp.setBodyData(requestData.toString());
             }else {
                 throw new UnsupportedOperationException(requestUrl + " URL not found.");
             }

             // Copied into a final local so the anonymous listener can use it in its log line.
             final String url = requestUrl;

             LogUtil.log(PROJECT_NAME, "Send to custom push server : url - " + url);
             LogUtil.log(PROJECT_NAME, "Send to custom push server : data - " + requestData);

             mHttp.requestAsynchronous(new RequestInfo.RequestListener() {

                 @Override
                 public void requestSuccessed(HashMap<?, ?> result) {
                     try {
                         if(result != null) {
                             LogUtil.log(PROJECT_NAME, url + " Response = " + result);
                         }
                         if(HttpUtil.isSuccessHttpCode( (Integer) result.get("status") )){
                             if(result.containsKey("response")){
                                 String rspData = (String) result.get("response");
                                 JSONObject json = new JSONObject(rspData);
                                 // Set before the code check, so callers can read error replies
                                 // from returnData as well.
                                 returnData = json;

                                 // A missing "code" reads as empty, so a 2xx response without a
                                 // code is reported as an error.
                                 String code = json.optString("code");

                                 //200
                                 if(!json.has("error") && "200".equals(code)){
                                     // Empty or unchanged values are skipped, so an empty string
                                     // from the server never clears a stored URL.
                                     for (String key : URL_KEYS) {

                                         //#. Check feedback url
                                         if(key.equals("feedbackUrl") && json.has(key)){
                                             // The continue below keeps the feedback URL out of
                                             // the general preferences; only the helper stores it.
                                             String serverFeedbackUrl = json.getString(key);
                                             String oldFeedbackUrl = mPushFeedbackDMS.getFeedbackUrl();
                                             if(!"".equals(serverFeedbackUrl) && !serverFeedbackUrl.equals(oldFeedbackUrl)){
                                                 mPushFeedbackDMS.setFeedbackUrl(serverFeedbackUrl);
                                             }
                                             continue;
                                         }

                                         //#. Check other urls
                                         if(json.has(key)){
                                             String serverUrl = json.getString(key);
                                             String oldUrl = mPushPref.getAttribute(key);

                                             if(!"".equals(serverUrl) && !serverUrl.equals(oldUrl)){
                                                 mPushPref.setAttribute(key, serverUrl);
                                             }
                                         }
                                     }

                                     //#. deviceId 아이디 저장
                                     if(json.has(PUSH_PREF_KEY_SERVER_DEVICE_ID)){
                                         // Unlike the URLs, deviceId is stored even when it is
                                         // empty. A reply with "deviceId":"" therefore replaces
                                         // the stored id, and later registrations send "".
                                         String serverDeviceId = json.getString(PUSH_PREF_KEY_SERVER_DEVICE_ID);
                                         mPushPref.setAttribute(PUSH_PREF_KEY_SERVER_DEVICE_ID, serverDeviceId);
                                     }

                                     if(json.has(RESPONSE_KEY_TOPIC_LIST)){
                                         //json 속에 리스트가 담겨져 있음 필요시 파싱 구현
                                     }

                                     // The callback runs only after the preferences are written,
                                     // so a callback that reads them, like the one in
                                     // onDeviceTokenReceive, sees the new registration URL.
                                     if(cb != null && callbackId != null){
                                         cb.sendResult(true, callbackId);
                                     }
                                 }else{//error
                                     // Error branch: returnData already holds the server's reply
                                     // body.
                                     if(cb != null && callbackId != null){
                                         cb.sendResult(false, callbackId);
                                     }
                                     return;
                                 }

                             }else{
                                 // With no response text, the raw result map, including its
                                 // status, becomes the JSON in returnData.
                                 JSONObject json = new JSONObject(result);
                                 returnData = json;
                                 if(cb != null && callbackId != null){
                                     cb.sendResult(false, callbackId);
                                 }
                             }
                         }else{ //401 (unAuthorized), 30x(REDIRECTION) ... etc
                             // A non-2xx status is always reported as a failure through cb.
                             if(result.containsKey("response")){//error
                                 // A body on a non-2xx reply must parse as a JSON object;
                                 // otherwise the catch only logs it and cb is not called.
                                 String rspData = (String) result.get("response");
                                 JSONObject json = new JSONObject(rspData);
                                 returnData = json;
                                 if(cb != null && callbackId != null){
                                     cb.sendResult(false, callbackId);
                                 }
                             }else if(cb != null && callbackId != null){
                                 cb.sendResult(false, callbackId);
                             }
                         }
                     } catch (Exception e) {
                         LogUtil.log(PROJECT_NAME, e);
                     }
                 }

                 @Override
                 public void requestFailed(HashMap<?, ?> result) {
                     try{
                         JSONObject json = new JSONObject();

                         JSONObject errObject = new JSONObject();
                         errObject.put("code", PushRegErr.CONNECTION_ERROR.getCode());
                         errObject.put("message", PushRegErr.CONNECTION_ERROR.getMessage());
                         json.put("error", errObject);

                         returnData = json;
                         if(cb != null && callbackId != null){
                             cb.sendResult(false, callbackId);
                         }
                     }catch (JSONException je) {
                         MXPReportHandler.getInstance().reportThrowable(je);
                         LogUtil.log(PROJECT_NAME, je);
                     }
                 }//end requestFailed

                 // Upload progress is ignored.
                 @Override//보낸 데이터의 양
                 public void requestSendDataSize(HashMap<?, ?> result, int current,
                                                 int total, int percent) {

                 }

                 // Download progress is ignored.
                 @Override//받은 데이터의 양
                 public void requestReceiveDataSize(HashMap<?, ?> result, int current,
                                                    int total, int percent) {
                 }
             });

         } catch (UnsupportedOperationException e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);

             JSONObject json = new JSONObject();
             JSONObject errObject = new JSONObject();
             try {
                 errObject.put("code", PushRegErr.CONNECTION_ERROR.getCode());
                 errObject.put("message", e.getMessage());
                 json.put("error", errObject);

                 returnData = json;
                 if(cb != null && callbackId != null) {
                     cb.sendResult(false, callbackId);
                 }
             } catch (JSONException je) {
                 MXPReportHandler.getInstance().reportThrowable(je);
                 LogUtil.log(PROJECT_NAME, je);
             }
         }
     }

     /**
      * Builds {"deviceId":..., "feedbackList":[{feedbackType, actionInfo, actionDateTime}]} from
      * data and posts it to the feedback URL held by the helper. It returns true on every path, so
      * the outcome arrives only through returnData and cb.
      */
     @Override
     public boolean sendFeedbackData(JSONObject data,
                                     final MXPPushPluginForBridgeCallbackIF cb,
                                     final String callbackId) {
         if(mPushFeedbackDMS == null){
             mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
         }

         if(mPushPref == null){
             mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
         }

         // Key names come from the helper's enum, so this request and the helper use the same
         // field names.
         final String fieldFeedbackList = MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackList.name();
         final String fieldFbType = MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name();
         final String fieldFbInfo = MPushNotificationFeedbackDMS.pushFeedbackKey.actionInfo.name();

         JSONObject json = new JSONObject();

         try {
             if(data.has(fieldFbType)
                     && data.has(fieldFbInfo)){
                 // The deviceId saved from the service-info reply. If none is stored, org.json's
                 // put with a null value leaves the deviceId key out of the body.
                 String deviceId = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_DEVICE_ID);

                 json.put(PushRegKey.deviceId.name(), deviceId);

                 JSONObject savedData = new JSONObject();
                 savedData.put(fieldFbType, data.get(fieldFbType));
                 savedData.put(fieldFbInfo, data.get(fieldFbInfo));

                 String dateTime = MPushUtil.getCurTime24Hour();
                 // The action time is added here, at the moment of sending, not taken from data.
                 savedData.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionDateTime.name(), dateTime);

                 JSONArray jArr = new JSONArray();
                 // Each call sends a list with exactly one entry.
                 jArr.put(savedData);
                 json.put(fieldFeedbackList, jArr);

                 LogUtil.log(PROJECT_NAME, "Push feedbackData Request = " + json.toString());

             }else{
                 // Sends CONNECTION_ERROR (code only, no message) for missing fields, and no
                 // request is posted.
                 throw new UnsupportedOperationException("Required value is missing : check feedbackType and actionInfo value.");
             }
         } catch (JSONException je) {
             // Reading or writing a field failed, so the error is reported as
             // INVALID_CUSTOM_DATA_ERROR and no request is sent.
             MXPReportHandler.getInstance().reportThrowable(je);
             LogUtil.log(PROJECT_NAME, je);

             JSONObject errObj = new JSONObject();
             JSONObject json2 = new JSONObject();
             try {
                 errObj.put("code", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                 errObj.put("message", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                 json2.put("error", errObj);

                 returnData = json2;
                 if(cb != null && callbackId != null){
                     cb.sendResult(false, callbackId);
                 }
             } catch (JSONException e) {
                 MXPReportHandler.getInstance().reportThrowable(e);
                 LogUtil.log(PROJECT_NAME, e);
             }
             return true;
         }catch(UnsupportedOperationException e){
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);

             JSONObject errObj = new JSONObject();
             JSONObject json2 = new JSONObject();
             try {
                 errObj.put("code", PushRegErr.CONNECTION_ERROR.getCode());
                 json2.put("error", errObj);

                 returnData = json2;
                 if(cb != null && callbackId != null){
                     cb.sendResult(false,callbackId);
                 }
             } catch (JSONException e1) {
                 MXPReportHandler.getInstance().reportThrowable(e1);
                 LogUtil.log(PROJECT_NAME, e1);
             }
             return true;
         }

         // Reached only when the request body was built without error.
         this.requestServerData(mPushFeedbackDMS.getFeedbackUrl(), json,cb, callbackId);


         return true;
     }
     //endregion push server json data


     @Override
     public boolean onDeviceTokenReceive(String deviceToken, String fcmToken, String deviceKey, String appId){
         // Registration starts on a new token only when auto-registration or the console flag is
         // set; otherwise nothing happens. Every path returns true.
         if(MxpBaseProperties.autoRegistration || MxpBaseProperties.useDMSPushConsole){
             // On first run the registration URL arrives with the service info, so registration waits for it.
             String regUrl = mPushPref.getAttribute(PUSH_PREF_KEY_REG_URL);
             if(regUrl == null || "".equals(regUrl)){
                 // "" is a non-null callbackId, so requestServerData does run this lambda, and
                 // registration follows only when ok is true. If the fetch fails, registration
                 // waits for the next token event.
                 return getCustomServerData((ok, id) -> { if(ok) sendRegistrationData(deviceToken, fcmToken, deviceKey, appId, null, null); }, "");
             }
             //Regist to push server
             sendRegistrationData(deviceToken, fcmToken, deviceKey, appId, null,null);
         }


         return true;
     }

     /**
      * Logs the sender and returns true for any input, so the sender check in onPushMessageReceive
      * lets every message through.
      */
     private boolean isPushMessageMine(String compareId){
         LogUtil.log(PROJECT_NAME, "sender id (compareId) : " + compareId);

         return true;
     }

     /**
      * Strips a trailing extension, e.g. "drawable/noti.png" becomes "drawable/noti". With a null
      * type, getIdentifier resolves only names that carry their type. When no resource matches,
      * the drawable for the target SDK is used instead, and the result is 0 if that is also
      * missing.
      */
     private int getPushIconID(Intent intent, String iconName) {
         if (iconName.contains(".")) {
             iconName = iconName.substring(0, iconName.lastIndexOf('.'));
         }
         int iconId = context.getResources().getIdentifier(
                 iconName, null, context.getPackageName());

         int targetVersion = getTargetVersion();

         int defaultIconId = 0;
         // Target SDK 21 or higher uses "material_push_icon"; lower targets, including an unknown
         // target of 0, use "icon".
         if(targetVersion >= 21){
             defaultIconId = context.getResources().getIdentifier("material_push_icon", "drawable", context.getPackageName());
         }else{
             defaultIconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
         }

         if (iconId <= 0) {
             iconId = defaultIconId;

         }

         return iconId;
     }

     private String getAlertTitle(Intent intent) {
         // Falls back to the app's label when the push has no title extra.
         String title = intent.getStringExtra(PushReceiveKey.title.name());
         if (title == null) {
             ApplicationInfo app = context.getApplicationInfo();
             PackageManager mPm = context.getPackageManager();
             title = mPm.getApplicationLabel(app).toString();
         }
         return title;
     }

     private String getAlertText(Intent intent) {
         // A missing body becomes "" so the builder always gets a non-null text.
         String text = intent.getStringExtra(PushReceiveKey.body.name());
         if (text == null) {
             text = "";
         }
         return text;
     }

     /**
      * In multi mode the id is the low 32 bits of the current millisecond time, so it can be
      * negative; for example, 2^32 + 5 becomes 5. In single mode every notification uses 0, so
      * each new one replaces the last.
      */
     private int getNotificationID() {
         if (multi) {
             // PendingIntent에 넘겨줄 ID가 unique해야 한다.
             return (int)System.currentTimeMillis();
         } else {
             return 0;
         }
     }

     private PendingIntent getPendingIntent(Intent intent, Class activityClass, int pushNotifId){

         if(activityClass == null){
             activityClass = Notification.class;
         }

         Intent notificationIntent = new Intent(context, activityClass);
         // Every extra from the push is copied, so the opened activity sees the whole payload plus
         // the markers added below.
         notificationIntent.putExtras(intent.getExtras());

         String serviceId = intent.getStringExtra(PushReceiveKey.targetSvc.name());
         notificationIntent.putExtra(PushReceiveKey.targetSvc.name(), serviceId);
         notificationIntent.putExtra("isPush", true);
         // SINGLE_TOP delivers the intent to an existing instance at the top of the stack through
         // onNewIntent instead of creating another one.
         notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         notificationIntent.putExtra("pushNotificationId", pushNotifId);


         // With FLAG_UPDATE_CURRENT, a PendingIntent with the same request code has its extras
         // replaced. Using the notification id as the request code keeps separate notifications
         // apart, while id 0 in single mode reuses one intent. Android S and later require an
         // explicit mutability flag.
         int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
             pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_MUTABLE;
         }

         PendingIntent pendingIntent = PendingIntent.getActivity(context, pushNotifId,
                 notificationIntent, pendingIntentFlag);

         return pendingIntent;
     }

     /**
      * The intent is not read; the device's default notification sound is always used.
      */
     private Uri getSoundURI(Intent intent) {
         return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
     }

     /**
      * The connection is opened with its default settings. getContent must return an InputStream;
      * any other content object leads to an IOException.
      */
     private InputStream getHTTPSInputStream(URL url) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException {
         HttpsURLConnection con = (HttpsURLConnection)url.openConnection();

         Object obj = con.getContent();
         if (!(obj instanceof InputStream)) {
             throw new IOException("URLConnection response is not instanceof InputStream");
         }
         return (InputStream)obj;
     }

     private InputStream getHTTPInputStream(URL url) throws MalformedURLException, IOException {
         URLConnection con = url.openConnection();

         Object obj = con.getContent();
         if (!(obj instanceof InputStream)) {
             throw new IOException("URLConnection response is not instanceof InputStream");
         }
         return (InputStream)obj;
     }

     /**
      * The scheme is compared without regard to case. Schemes other than http and https throw
      * IOException, and malformed text throws MalformedURLException; getNotification catches both
      * and posts the notification without a picture.
      */
     private InputStream getInputStream(String uriString) throws MalformedURLException, IOException, KeyManagementException, NoSuchAlgorithmException {
         URL url = new URL(uriString);
         InputStream is = null;
         if (url.getProtocol().equalsIgnoreCase("https")) {
             is = getHTTPSInputStream(url);
         } else if(url.getProtocol().equalsIgnoreCase("http")) { // http protocol
             is = getHTTPInputStream(url);
         } else {
             throw new IOException("protocol in not invalidate");
         }
         return is;
     }

     /**
      * Downloads the image synchronously, which is why onPushMessageReceive calls this only from
      * its worker thread. A failed download or decode still returns a plain notification.
      */
     private Notification getNotification(Intent intent, String iconName, PendingIntent pendingIntent)
             throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
         int notiIconRscId = getPushIconID(intent, iconName);
         String title = getAlertTitle(intent);
         String body = getAlertText(intent);
         Notification.Builder nBuilder = getNotificationBuilder(notiIconRscId
                 , title, body , pendingIntent, getSoundURI(intent));
         if (nBuilder == null) {
             return null;
         }

         String uriImage = null;
         if (intent.hasExtra(PushReceiveKey.ImageUrl.name())) {
             uriImage = intent.getStringExtra(PushReceiveKey.ImageUrl.name());
             // An ImageUrl extra that is present but empty is only logged, and no picture style is
             // added.
             if (uriImage == null || "".equals(uriImage)) {
                 LogUtil.log(PROJECT_NAME, "push image uri null");
             } else {
                 Bitmap imageBitmap = null;
                 try {
                     InputStream is = getInputStream(uriImage);
                     // decodeStream returns null for data it cannot decode, which skips the
                     // picture style below.
                     imageBitmap = BitmapFactory.decodeStream(is);
                 } catch (Exception e) {
                     MXPReportHandler.getInstance().reportThrowable(e);
                     LogUtil.log(PROJECT_NAME, e);
                 }

                 // The expanded view repeats the title and body as its big title and summary above
                 // the image.
                 if (imageBitmap != null) {
                     Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                     style.setBuilder(nBuilder);
                     style.setBigContentTitle(title);
                     style.setSummaryText(body);
                     style.bigPicture(imageBitmap);
                     nBuilder.setStyle(style);
                 }
             }
         }

         // Example: silentPush "1" gives VISIBILITY_SECRET, which hides the notification on a
         // secure lock screen. Without the extra, the builder's default visibility is kept.
         if(intent.hasExtra(PushReceiveKey.silentPush.name())){
             String transVal = intent.getStringExtra(PushReceiveKey.silentPush.name());

             int visibleFlag = Notification.VISIBILITY_PRIVATE;
             // Locale.ENGLISH keeps lowercasing the same on every device locale; digit values are
             // unchanged by it anyway.
             if (SILENT_PUSH_DISABLED.equals( transVal.toLowerCase(Locale.ENGLISH) )) {
                 visibleFlag = Notification.VISIBILITY_PUBLIC;
             } else if (SILENT_PUSH_ENABLED.equals( transVal.toLowerCase(Locale.ENGLISH) )) {
                 visibleFlag = Notification.VISIBILITY_SECRET;
             }

             nBuilder.setVisibility(visibleFlag);
         }

         Notification notification = nBuilder.build();

         return  notification;
     }

     /**
      * Below API 26, vibration, priority and sound are set on the builder. From 26 on, a channel
      * is created for each notification and the builder is tied to its id, so sound is not set
      * here.
      */
     private Notification.Builder getNotificationBuilder(int notiIconRscId, String title, String body
             , PendingIntent pendingIntent, Uri soundUri){
         Notification.Builder nBuilder = null;
         if (Build.VERSION.SDK_INT < 26) {
             nBuilder = new Notification.Builder(context);

             nBuilder = nBuilder.setSmallIcon(notiIconRscId)
                     .setTicker(title)
                     .setWhen(System.currentTimeMillis())
                     .setContentTitle(title)
                     .setContentText(body)
                     .setDefaults(Notification.DEFAULT_VIBRATE)
                     .setPriority(Notification.PRIORITY_DEFAULT)
                     .setContentIntent(pendingIntent)
                     .setAutoCancel(true)
                     .setSound(soundUri);
         } else {
             NotificationChannel nChannel
                     = new MXPNotificationChannel(context.getApplicationContext()).createChannel();
             nBuilder = new Notification.Builder(context, nChannel.getId());//minSdkVersion 26 필요

             nBuilder = nBuilder.setSmallIcon(notiIconRscId)
                     .setTicker(title)
                     .setWhen(System.currentTimeMillis())
                     .setContentTitle(title)
                     .setContentText(body)
                     .setAutoCancel(true)
                     .setPriority(Notification.PRIORITY_DEFAULT)
                     .setContentIntent(pendingIntent);

         }

         // Makes the setWhen time visible on every API level.
         nBuilder.setShowWhen(true);

         return nBuilder;
     }

     @Override
     public boolean onPushMessageReceive(Intent intent, Class activityClazz, String pushIconFileName) {
         LogUtil.log(PROJECT_NAME, "MPushNotificationDMS onPushMessageReceive call");

         if (intent.hasExtra("from")) {
             boolean bCheck = isPushMessageMine(intent.getStringExtra("from"));
             LogUtil.log(PROJECT_NAME, "isMine : " + bCheck);
             if (!bCheck) {
                 // 내 gcm id가 아닌 경우 표시 하지 않음
                 return true;
             }

             try {
                 // 알림을 사용하기 위해 NotificationManager 시스템서비스 사용
                 final NotificationManager notificationManager = (NotificationManager) context
                         .getSystemService(Context.NOTIFICATION_SERVICE);
                 // One id serves as the PendingIntent request code, the notify id and the
                 // saved-payload key, which lets deletePushNotificationData(taskId) cancel the
                 // same notification.
                 final int notifyID = getNotificationID();
                 LogUtil.log(PROJECT_NAME, "notifyID : " + notifyID);

                 final PendingIntent pendingIntent = getPendingIntent(intent
                         , activityClazz, notifyID);

                 if (isSendDirectly()) {
                     pendingIntent.send();
                 } else {
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             try {
                                 // The wake lock is taken before the slow image download and
                                 // notify, so the screen wakes for this push.
                                 if (MxpBaseProperties.forceWakeScreenOnPushReceive) {
                                     LocalNotificationUtil.acquireWakeLock(context, PROJECT_NAME);
                                 }

                                 Notification notification = getNotification(intent, pushIconFileName , pendingIntent);
                                 notificationManager.notify(notifyID, notification);

                             } catch (Exception e) {
                                 MXPReportHandler.getInstance().reportThrowable(e);
                                 LogUtil.log(PROJECT_NAME, e);
                             }
                         }
                     }).start();
                 }

                 // The payload is saved and receipt feedback is sent only when feedback is
                 // enabled.
                 if(MxpBaseProperties.usePushFeedback){ //true == 수신확인 피드백 사용
                     JSONObject pushData = new JSONObject();
                     Set<String> keys = intent.getExtras().keySet();
                     Iterator<String> iter = keys.iterator();
                     while (iter.hasNext()) {
                         String key = iter.next();
                         // Values are copied as raw Bundle objects into the JSON payload that is
                         // stored.
                         pushData.put(key, intent.getExtras().get(key));
                     }

                     if(mPushFeedbackDMS == null){
                         mPushFeedbackDMS = new MPushNotificationFeedbackDMS(context);
                     }
                     // Stored under the notification id, the key that deletePushNotificationData
                     // and the remaining count work with.
                     mPushFeedbackDMS.receivedPushDataSaveToFile(String.valueOf(notifyID) , pushData);

                     //push receive feedback
                     JSONObject json = new JSONObject();
                     String dateTime = MPushUtil.getCurTime24Hour();
                     json.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionDateTime.name(), dateTime);
                     json.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name()
                             , 1);

                     // Without a pushReqId in the payload, actionInfo is left out of the record.
                     if (pushData.has("pushReqId")) {
                         final String pushReqId = pushData.getString("pushReqId");

                         json.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionInfo.name()
                                 , pushReqId);
                     }

                     // The feedback record gets its own millisecond key, separate from the
                     // payload's notification-id key.
                     int serv = (int)System.currentTimeMillis();
                     mPushFeedbackDMS.makeFeedbackDataSaveToFile(String.valueOf(serv), json);

                     //push feedback send
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             mPushFeedbackDMS.sendPushFeedbackData();
                         }
                     }).start();
                 }

             } catch (Exception e) {
                 MXPReportHandler.getInstance().reportThrowable(e);
                 LogUtil.log(PROJECT_NAME, e);
             }
         }

         return true;
     }

     @Override
     public boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent) {
         LogUtil.log(PROJECT_NAME, "excutePushNotificationCB Called ");
         try {
             JSONObject json = new JSONObject();

             Set<String> keys = intent.getExtras().keySet();
             Iterator<String> iter = keys.iterator();
             while (iter.hasNext()) {
                 String key = iter.next();
                 // "isPush" is added by getPendingIntent, but "pushNotificationId" is not filtered
                 // here, so it does reach the page.
                 if (key.equals("isNewIntent") || key.equals("isPush") || key.equals("loadUrlTimeoutValue")) {
                     continue;
                 }
                 json.put(key, intent.getExtras().get(key));
             }

             String pushData = json.toString();
             LogUtil.log(PROJECT_NAME, "pushNotificationCallBack(" + pushData + ")");
             activity.sendJavascript("Mxp.fireMessageEvent('push', " + pushData + ", false);");

         } catch (JSONException je) {
             MXPReportHandler.getInstance().reportThrowable(je);
             LogUtil.log(PROJECT_NAME, je);
         } catch (Exception e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);
         }

         return true;
     }

     /**
      * Adds only the app id to pushProtocol, keeping any other fields already there.
      */
     private boolean setDefaultInfoToJson(String appId) throws JSONException{
         pushProtocol.put(PushRegKey.appId.name(), appId);
         return true;
     }
     /**
      * Writes appId, deviceKey, osType "android", appVersion and fcmToken on every call. isAutoReg
      * and pushUseFlag default to "Y" only when absent, so values from setRegistrationCustomInfo
      * are kept. deviceId comes from preferences, and "" is used when none is stored.
      */
     private boolean setRegistrationInfoToJson(String fcmToken, String deviceKey, String appId)
             throws PackageManager.NameNotFoundException, JSONException {

         String versionName = MXPApplication.getContext().getPackageManager()
                 .getPackageInfo(MXPApplication.getContext().getPackageName(), 0).versionName;

         String type = "android";
         pushProtocol.put(PushRegKey.appId.name(), appId);
         pushProtocol.put(PushRegKey.deviceKey.name(), deviceKey);
         pushProtocol.put(PushRegKey.osType.name(), type);
         pushProtocol.put(PushRegKey.appVersion.name(), versionName);
         pushProtocol.put(PushRegKey.fcmToken.name(), fcmToken);

         //#. 자동 등록이 아닌 경우 설정된 데이터가 없을 수 있으므로 기본값을 설정해준다.
         if(!pushProtocol.has(PushRegKey.isAutoReg.name())){
             pushProtocol.put(PushRegKey.isAutoReg.name(), "Y");
         }
         //#. deviceId 설정
         if(mPushPref == null){
             mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
         }
         String deviceId = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_DEVICE_ID);
         if(deviceId == null){
             deviceId = "";
         }
         pushProtocol.put(PushRegKey.deviceId.name(), deviceId);

         //#. 사용 설정값이 없을 수 있으므로 기본값을 설정해준다.
         if(!pushProtocol.has(PushRegKey.pushUseFlag.name())){
             pushProtocol.put(PushRegKey.pushUseFlag.name(), "Y");
         }

         return true;
     }

     /**
      * Does nothing when push is turned off. Otherwise it fills pushProtocol and posts it to the
      * stored registration URL, whose reply may update the saved URLs and deviceId.
      */
     private void sendRegistrationData(
             String deviceToken, String fcmToken, String deviceKey, String appId
             , MXPPushPluginForBridgeCallbackIF cb, String callbackId) {

         if(mPushPref == null){
             mPushPref = MPushFeedbackPrefManager.getInstance(context.getApplicationContext());
         }

         if(!MxpBaseProperties.pushUse){
             return;
         }

         JSONObject json = null;

         //Regist to MC Push Server (via MC Push console)
         try {
             // On success, json is the live pushProtocol object, so the posted body is exactly
             // what the setters wrote.
             if(setRegistrationInfoToJson(fcmToken, deviceKey, appId)){//registrationID == fcmToken
                 json = getPushProtocol();
             }
         } catch (PackageManager.NameNotFoundException e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);
             JSONObject errObject = new JSONObject();
             JSONObject json2 = new JSONObject();

             try {
                 //display error
                 errObject.put("responseCode", PushRegErr.UNKNOWN_ERROR.getCode());
                 json2.put("error", errObject);

                 returnData = json2;
                 if(cb != null && callbackId != null){
                     cb.sendResult(false, callbackId);
                 }
             } catch (JSONException jsonException) {
                 MXPReportHandler.getInstance().reportThrowable(jsonException);
                 LogUtil.log(PROJECT_NAME, jsonException);
             }

         } catch (JSONException je) {
             MXPReportHandler.getInstance().reportThrowable(je);
             LogUtil.log(PROJECT_NAME, je);

             JSONObject errObject = new JSONObject();
             JSONObject json2 = new JSONObject();

             try {
                 //display error
                 errObject.put("code", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getCode());
                 errObject.put("message", PushRegErr.INVALID_CUSTOM_DATA_ERROR.getMessage());
                 json2.put("error", errObject);

                 returnData = json2;
                 if(cb != null && callbackId != null){
                     cb.sendResult(false, callbackId);
                 }
             } catch (JSONException jsonException) {
                 MXPReportHandler.getInstance().reportThrowable(jsonException);
                 LogUtil.log(PROJECT_NAME, jsonException);
             }

         }

         // A missing registration URL makes requestServerData report CONNECTION_ERROR with a "URL
         // not found." message.
         String requestUrl = mPushPref.getAttribute(PUSH_PREF_KEY_REG_URL);

         requestServerData(requestUrl , json,cb,callbackId);
     }

     @Override
     public boolean onUpdateRegistration(String deviceToken, String fcmToken, String deviceKey, String appId
             , JSONObject customData, MXPPushPluginForBridgeCallbackIF cb, String callbackId) {
         try {
             // When push is turned off, the error is left in returnData and cb is not called.
             if(!MxpBaseProperties.pushUse){
                 //not support
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();
                 //display error
                 errObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                 errObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
                 return false;
             }

             // Checks the stored device token property, not the deviceToken argument.
             if(MxpBaseProperties.deviceToken == null || "".equals(MxpBaseProperties.deviceToken)){
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();

                 //display error
                 errObject.put("code", PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getCode());
                 errObject.put("message", PushRegErr.INVALID_DEVICE_TOKEN_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
                 // Only cb is null-checked here, so a null callbackId is passed through to cb,
                 // unlike in requestServerData.
                 if(cb != null){
                     cb.sendResult(false, callbackId);
                 }

                 return false;
             }

             // Resetting ensures no field from an earlier registration survives; fields that the
             // custom data leaves out fall back to the defaults in setRegistrationInfoToJson.
             pushProtocol = null;
             pushProtocol = new JSONObject();

             setRegistrationCustomInfo(customData);
             sendRegistrationData(deviceToken, fcmToken, deviceKey, appId, cb, callbackId); //callback result

         } catch (Throwable e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             return false;
         }

         return true;
     }//end onUpdateRegistration

     @Override
     @Deprecated
     public boolean onPushServerRegist(HashMap userInfo){
         return true;
     }
     @Override
     public boolean deletePushNotificationData(int taskId) {
         try {
             if(!MxpBaseProperties.pushUse){
                 //not support
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();
                 //display error
                 errObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                 errObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
                 return false;
             }


             // If the helper was never created, the NullPointerException here is caught below and
             // the method returns false.
             boolean bDeleted = mPushFeedbackDMS.removeSavedPushData(String.valueOf(taskId));
             if(bDeleted){
                 //notification manager
                 final NotificationManager nm =
                         (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                 nm.cancel(taskId);
             }

             return bDeleted;

         } catch (Throwable e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             return false;
         }

     }//end deletePushNotificationData

     @Override
     public boolean deleteAllPushNotificationData() {
         try {
             if(!MxpBaseProperties.pushUse){
                 //not support
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();
                 //display error
                 errObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                 errObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
                 return false;
             }

             // The notifications are cancelled only if clearAll reports success, but the method
             // returns true whenever nothing throws.
             boolean bDeleted = mPushFeedbackDMS.clearAll();
             if(bDeleted) {
                 //notification manager
                 final NotificationManager nm =
                         (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                 nm.cancelAll();
             }

             return true;

         } catch (Exception e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);
             return false;
         }

     }

     /**
      * Acts only when customData has pushUseFlag; otherwise the user fields are ignored. "N" in
      * any case stays "N", any other non-empty value becomes "Y" (e.g. "no" becomes "Y"), and ""
      * is kept. A missing userId, userEmail or userName throws after the flag has already been
      * written.
      */
     private void setRegistrationCustomInfo(JSONObject customData) throws JSONException {

         if(customData.has(PushRegKey.pushUseFlag.name())){

             String pushUseFlag = customData.getString(PushRegKey.pushUseFlag.name());
             if(pushUseFlag != null && !"".equals(pushUseFlag)){
                 if(pushUseFlag.equalsIgnoreCase("N")){
                     pushUseFlag = "N";
                 }else{
                     pushUseFlag = "Y";
                 }
             }

             pushProtocol.put(PushRegKey.pushUseFlag.name(), pushUseFlag);

             String userId = customData.getString(PushRegKey.userId.name());
             pushProtocol.put(PushRegKey.userId.name(), userId);

             String userEmail = customData.getString(PushRegKey.userEmail.name());
             pushProtocol.put(PushRegKey.userEmail.name(), userEmail);

             String userName = customData.getString(PushRegKey.userName.name());
             pushProtocol.put(PushRegKey.userName.name(), userName);

             // A non-empty userId marks the registration as manual with "N"; an empty one marks it
             // automatic.
             if(userId != null && !"".equals(userId)){
                 pushProtocol.put(PushRegKey.isAutoReg.name(), "N");
             }else{
                 //자동 등록인 경우
                 pushProtocol.put(PushRegKey.isAutoReg.name(), "Y");
             }

         }
     }

     /**
      * Decides whether onPushMessageReceive opens the activity directly or posts a notification.
      */
     private boolean isSendDirectly() {
         return isSendDirectlyOverLolipop();
     }

     private boolean isSendDirectlyOverLolipop() {
         ActivityManager mActivityManager
                 = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
         List<ActivityManager.RunningAppProcessInfo> tasksInfo = mActivityManager.getRunningAppProcesses();
         // Returns true when any foreground process lists this app's package, for example while
         // one of its activities is visible.
         for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : tasksInfo) {
             if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                 for (String packageName : runningAppProcessInfo.pkgList) {
                     if (packageName.equals(context.getPackageName())) {
                         return true;
                     }
                 }
             }
         }
         return false;
     }

     @SuppressWarnings("deprecation")
     private boolean isSendDirectlyUnderLolipop() {
         ActivityManager mActivityManager
                 = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
         List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);

         if (taskList != null) {
             ActivityManager.RunningTaskInfo task = taskList.get(0);
             String packageName = task.topActivity.getPackageName();
             String topActivity = task.topActivity.getClassName();
             String baseActivity = task.baseActivity.getClassName();

             if (topActivity.equals(baseActivity)) {
                 if (packageName.equals(context.getPackageName())) {
                     return true;
                 }
             }
         }
         return false;
     }


     @Override
     public boolean setPushBadgeNumber(int number) {
         try {
             if(!MxpBaseProperties.pushUse){
                 //not support
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();
                 //display error
                 errObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                 errObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
             }

             JSONObject json = new JSONObject();
             JSONObject errObject = new JSONObject();
             //display error
             errObject.put("code", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getCode());
             errObject.put("message", PushRegErr.PUSH_NOT_SUPPORT_FUNCTION_ERROR.getMessage());
             json.put("error", errObject);

             returnData = json;
             return false;

         } catch (Throwable e) {
             MXPReportHandler.getInstance().reportThrowable(e);
         }

         return false;
     }

     @Override
     public boolean getPushNoticationNumber() {
         try {
             if(!MxpBaseProperties.pushUse){
                 //not support
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();
                 //display error
                 errObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                 errObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
             }

             int leftCnt = mPushFeedbackDMS.getRemainingNotificationCount();
             JSONObject json = new JSONObject();
             json.put("pushNotificationNumber", leftCnt);

             returnData = json;

             return true;
         } catch (Throwable e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             return false;
         }
     }

     @Override
     public boolean setPushMultiNotification(boolean isMulti) {
         try {
             if(!MxpBaseProperties.pushUse){
                 //not support
                 JSONObject json = new JSONObject();
                 JSONObject errObject = new JSONObject();
                 //display error
                 errObject.put("code", PushRegErr.NOT_SUPPORT_ERROR.getCode());
                 errObject.put("message", PushRegErr.NOT_SUPPORT_ERROR.getMessage());
                 json.put("error", errObject);

                 returnData = json;
                 return false;
             }

             setMulti(isMulti);
         } catch (Exception e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);
             return false;
         }

         return true;
     }//end setPushMultiNotification

     @Override
     public boolean getFCMToken() {

         // Reads the token from the default shared preferences and returns "Not Initialized" when
         // nothing is stored.
         final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
         String fcmToken = pref.getString("preferences_firebase_messaging_token", "Not Initialized");
         try{
             JSONObject json = new JSONObject();

             json.put("FCMToken", fcmToken);
             returnData = json;
         } catch (JSONException e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);
             return false;
         }

         return true;
     }

     @Override
     public boolean getAPNSToken() {
         try{
             JSONObject json = new JSONObject();

             json.put("APNSToken", "This is android device. use getFCMToken function.");
             returnData = json;
         } catch (JSONException e) {
             MXPReportHandler.getInstance().reportThrowable(e);
             LogUtil.log(PROJECT_NAME, e);
             return false;
         }

         return true;
     }

     @Override
     public boolean getTopicList(JSONObject jData, final MXPPushPluginForBridgeCallbackIF cb, final String callbackId){
         // As with the other topic calls, push turned off returns true without calling cb.
         if(!MxpBaseProperties.pushUse){ return true; }

         LogUtil.log(PROJECT_NAME, "getTopicList() input data : " + jData.toString());

         JSONObject json = new JSONObject();
         try {

             json.put(REQUEST_KEY_APP_ID,MxpBaseProperties.appId);
             json.put(REQUEST_KEY_USER_ID,jData.getString(REQUEST_KEY_USER_ID));

         }catch (JSONException je){
         }

         String requestUrl = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_TOPIC_LIST_URL);
         requestServerData(requestUrl, json,cb,callbackId);
         return true;
     }

     @Override
     public boolean subscribeTopic(JSONObject jData,final MXPPushPluginForBridgeCallbackIF cb, final String callbackId){
         if(!MxpBaseProperties.pushUse){ return true; }

         LogUtil.log(PROJECT_NAME, "subscribeTopic() input data : " + jData.toString());

         JSONObject json = new JSONObject();
         try {
             //#. Firebase Messging Subscribe Topic
             JSONArray topicArray = jData.getJSONArray(REQUEST_KEY_TOPIC_CODE_LIST);

             for (int index = 0; index < topicArray.length(); index++) {
                 try {
                     final String topicCode = topicArray.get(index).toString();

                     FirebaseMessaging.getInstance().subscribeToTopic(topicCode)
                             .addOnFailureListener(e -> LogUtil.log(PROJECT_NAME, "subscribe topic failed : code "+topicCode));

                 } catch (Exception e) {
                     LogUtil.log(PROJECT_NAME, "firebase subscribe topic has a problem");
                 }
             }

             json.put(REQUEST_KEY_APP_ID,MxpBaseProperties.appId);
             json.put(REQUEST_KEY_USER_ID,jData.getString(REQUEST_KEY_USER_ID));
             json.put(REQUEST_KEY_TOPIC_CODE_LIST, topicArray);

         }catch (JSONException je){
         }


         String requestUrl = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_SUBSCRIBE_URL);
         requestServerData(requestUrl, json, cb, callbackId);
         return true;
     }

     @Override
     public boolean unsubscribeTopic(JSONObject jData,final MXPPushPluginForBridgeCallbackIF cb, final String callbackId){
         if(!MxpBaseProperties.pushUse){ return true; }

         LogUtil.log(PROJECT_NAME, "unsubscribeTopic() input data : " + jData.toString());

         JSONObject json = new JSONObject();
         try {
             //#. Firebase Messging Unsubscribe Topic
             JSONArray topicArray = jData.getJSONArray(REQUEST_KEY_TOPIC_CODE_LIST);

             for (int index = 0; index < topicArray.length(); index++) {
                 try {
                     final String topicCode = topicArray.get(index).toString();

                     FirebaseMessaging.getInstance().unsubscribeFromTopic(topicArray.get(index).toString())
                             .addOnFailureListener(e -> LogUtil.log(PROJECT_NAME, "subscribe topic failed : code "+topicCode));

                 } catch (Exception e) {
                     LogUtil.log(PROJECT_NAME, "firebase unsubscribe topic has a problem");
                 }
             }

             json.put(REQUEST_KEY_APP_ID,MxpBaseProperties.appId);
             json.put(REQUEST_KEY_USER_ID,jData.getString(REQUEST_KEY_USER_ID));
             json.put(REQUEST_KEY_TOPIC_CODE_LIST, jData.getJSONArray(REQUEST_KEY_TOPIC_CODE_LIST));

         }catch (JSONException je){
         }


         String requestUrl = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_UNSUBSCRIBE_URL);
         requestServerData(requestUrl, json, cb, callbackId);
         return true;
     }

     @Override
     public boolean updatePushAgree(JSONObject jData,final MXPPushPluginForBridgeCallbackIF cb, final String callbackId){
         if(!MxpBaseProperties.pushUse){ return true; }

         LogUtil.log(PROJECT_NAME, "updatePushAgree() input data : " + jData.toString());

         JSONObject json = new JSONObject();
         try {

             json.put(REQUEST_KEY_APP_ID,MxpBaseProperties.appId);
             json.put(REQUEST_KEY_USER_ID,jData.getString(REQUEST_KEY_USER_ID));
             json.put(REQUEST_KEY_PUSH_AGREE, jData.getBoolean(REQUEST_KEY_PUSH_AGREE));

         }catch (JSONException je){
         }


         String requestUrl = mPushPref.getAttribute(PUSH_PREF_KEY_SERVER_PUSH_AGREE_URL);
         requestServerData(requestUrl, json, cb, callbackId);
         return true;
     }

     /**
      * Returns 0 when the application info is unavailable, which makes getPushIconID choose the
      * "icon" drawable.
      */
     private int getTargetVersion() {
         int targetSdkVersion = 0;
         ApplicationInfo applicationInfo = context.getApplicationInfo();
         if (applicationInfo != null) {
             targetSdkVersion = applicationInfo.targetSdkVersion;
         }
         return targetSdkVersion;
     }

 }
