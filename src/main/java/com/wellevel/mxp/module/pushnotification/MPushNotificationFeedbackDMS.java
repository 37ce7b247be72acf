/*
 * Batches feedback records from the shared "pushdata" preference file into JSON POSTs of at most
 * ten records. Records are deleted only once the server confirms receipt. Received push payloads
 * live in a separate file keyed by push id. sendPushFeedbackData reads the device id from the
 * feedback file and calls getFeedbackDatas to build the array and fill feedbackKey. It then hands
 * that key array to the asynchronous callback. A batch counts as delivered only when the HTTP
 * status is a success and the response body's "code" is "200"; a full batch then triggers another
 * send. Both preference managers are shared instances, so every user of them sees the same
 * entries.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushNotificationFeedbackDMS {
    private final String PROJECT_NAME = "MPushNotificationFeedbackDMS";
    private final String PROTOCOL_VER = "1.1";
    private final String appPackageName = "";
    /**
     * Upper bound on records per request; a batch of exactly this size triggers another send after
     * confirmation.
     */
    private final int MAX_VAL = 10;
    public final int OPEN_TYPE_NOTIFICATION_RECEIVED_ON_BACKGROUND = 1;
    public final int OPEN_TYPE_NOTIFICATION_CLICK = 3;
    public final int OPEN_TYPE_NOTIFICATION_RECEIVED_ON_FOREGROUND = 2;
    public final int OPEN_TYPE_NOTMAL_APP_OPEN = 5;
    public final int OPEN_TYPE_NOTIFICATION_LINK_OPEN = 4;
    public final int OPEN_TYPE_ACCESS_SERVICE = 6;
    /**
     * Key of the upload URL inside the feedback file; getFeedbackDatas leaves it out of batches.
     */
    public static final String FEEDBACK_URL_KEY = "feedbackUrl";
    public static final String PUSH_REQ_ID_KEY = "pushReqId";

    /**
     * Constant names become JSON field names through name(), so renaming one changes the request
     * format.
     */
    public enum pushFeedbackKey {
        deviceId, appId, feedbackType, actionDateTime, actionInfo, feedbackList
    }

    private Context context;
    private MPushFeedbackPrefManager mPushPref = null;
    private MPushReceivePrefManager mPushReceivedPref = null;
    /**
     * Keys of the current batch; only the first arr.length() slots are filled when malformed
     * entries were skipped.
     */
    private String[] feedbackKey;

    public MPushNotificationFeedbackDMS(Context context) {
        this.context = context;
        mPushPref = MPushFeedbackPrefManager.getInstance(context);
        mPushReceivedPref = MPushReceivePrefManager.getInstance(this.context);
    }

    public synchronized boolean sendPushFeedbackData() {
        String sUrl = getFeedbackUrl();
        // With no URL stored, nothing is read or sent.
        if(sUrl == null || "".equals(sUrl)) return false;
        try {
            MHttpManager httpManager = new MHttpManager();
            httpManager.setRequestMethod("POST");
            httpManager.setRequestURL(sUrl);
            httpManager.setRequestHeader("Content-Type", "application/json");
            // The id comes from the feedback file, so it is null until something is saved under
            // "deviceId"; a null id leaves the field out of the body.
            String deviceId  = mPushPref.getAttribute("deviceId");

            JSONObject jObj = new JSONObject();
            jObj.put(pushFeedbackKey.deviceId.name(), deviceId);
            jObj.put(pushFeedbackKey.appId.name(), MxpBaseProperties.appId);

            final JSONArray arr = getFeedbackDatas();// 로컬에 저장되어 있는 max 수만큼 가져옴
            // Captured before the request, so the callback deletes this batch's keys even if a
            // later call replaces feedbackKey.
            final String[] sentKeys = feedbackKey;
            LogUtil.log(PROJECT_NAME, "feedback count = " + arr.length());
            LogUtil.log(PROJECT_NAME, "feedback Request = " + arr.toString());
            // An empty queue ends here without a request.
            if(arr.length() == 0) return false;

            jObj.put(pushFeedbackKey.feedbackList.name(), arr);

            LogUtil.log(PROJECT_NAME, "Push feedback Request = " + jObj.toString());
            httpManager.setBodyData(jObj.toString());

            // The request runs asynchronously, so this method returns before any response;
            // deletion happens only in requestSuccessed.
            httpManager.requestAsynchronous(new RequestInfo.RequestListener() {

                @Override
                public void requestSuccessed(HashMap<?, ?> map) {
                    if(map != null) {
                        try {
                            LogUtil.log(PROJECT_NAME, "Push feedback Response = " + map);
                            // A missing "status" fails the unboxing cast; the catch below logs it
                            // and the records stay queued.
                            int statusCode = (Integer)map.get("status");
                            if (HttpUtil.isSuccessHttpCode(statusCode)) {
                                // A body without "code" yields "" from optString and counts as
                                // failure; a non-JSON body throws into the catch below.
                                String responseCode = new JSONObject((String) map.get("response")).optString("code");
                                if ("200".equals(responseCode)) {

                                    // Loops to arr.length() rather than sentKeys.length because
                                    // slots after skipped entries stay null; e.g. 3 keys with the
                                    // second malformed give 2 records and keys [k1, k3, null].
                                    for(int i = 0; i < arr.length(); i++) {
                                        removeSavedFeedbackData(sentKeys[i]);
                                    }

                                    // Taken on this object because the field is otherwise touched
                                    // only inside synchronized methods, and this line runs in the
                                    // callback outside them.
                                    synchronized (MPushNotificationFeedbackDMS.this) { feedbackKey = null; }

                                    if(arr.length() == MAX_VAL) {    //전송하려는 리스트가 max일때 한번더 체크해서 전송한다.
                                        // Example: with 13 queued records the first request sends
                                        // 10 and this call sends the other 3; with exactly 10 the
                                        // follow-up finds none and stops at the empty check.
                                        sendPushFeedbackData();
                                    }
                                    LogUtil.log(PROJECT_NAME, "send success, 남은 데이터 = " + mPushPref.getAll().toString());
                                }else {
                                    LogUtil.log(PROJECT_NAME, "서버의 오류 응답 : " + responseCode + ", msg : ");
                                    LogUtil.log(PROJECT_NAME, "send fail, 남은 데이터 = " + mPushPref.getAll().toString());
                                }

                            } else {
                                LogUtil.log(PROJECT_NAME, "send fail, 남은 데이터 = " + mPushPref.getAll().toString());
                            }
                        } catch (Exception e) {
                            LogUtil.log(PROJECT_NAME, e);
                        }
                    }
                }

                @Override
                public void requestSendDataSize(HashMap<?, ?> map, int sendByte, int progBytes, int limitByte) {}

                @Override
                public void requestReceiveDataSize(HashMap<?, ?> map, int recvByte, int progBytes, int limitByte) {}

                @Override
                public void requestFailed(HashMap<?, ?> map) {
                }
            });

        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
        }

        // The result is false on every path, including after the request starts, so it says
        // nothing about delivery.
        return false;
    }

    private synchronized JSONArray getFeedbackDatas() {
        JSONArray array = new JSONArray();
        Map<String, ?> datas = mPushPref.getAll();
        // These keys share the file with the records but are not feedback, so they are dropped
        // from the local copy; any other non-JSON key stored here would be treated as malformed
        // and deleted below.
        datas.remove(MPushNotificationFeedbackDMS.FEEDBACK_URL_KEY);
        datas.remove("registrationUrl");
        datas.remove("deviceId");
        datas.remove("pushAgreeUrl");
        datas.remove("subscribeUrl");
        datas.remove("unSubscribeUrl");
        datas.remove("subsTopicListUrl");
        try{
            if(datas != null) {
                Set<String> keys = datas.keySet();
                Iterator<String> iterator = keys.iterator();
                // The array size is the smaller of the key count and MAX_VAL: 4 keys give 4 slots,
                // 25 give 10.
                if(keys.size() > MAX_VAL) {
                    feedbackKey = new String[MAX_VAL];
                }else {
                    feedbackKey = new String[keys.size()];
                }
                int i = 0;
                while (iterator.hasNext() && i < MAX_VAL) {
                    String key = iterator.next();
                    // A malformed entry is removed from storage and skipped.
                    try {
                        array.put(new JSONObject(datas.get(key).toString()));
                    } catch (JSONException je) {
                        LogUtil.log(PROJECT_NAME, je);
                        removeSavedFeedbackData(key);
                        continue;
                    }
                    // The key is recorded only after a successful parse, so i counts parsed
                    // records and feedbackKey stays aligned with the array.
                    feedbackKey[i] = key;
                    i++;
                }
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
        }
        return array;
    }

    /**
     * Push Notification 데이터 저장
     */
    public synchronized boolean receivedPushDataSaveToFile(String pushId, JSONObject pushData) {
        // Saves the payload's JSON text under pushId, replacing any earlier entry for that id.
        return mPushReceivedPref.setAttribute(pushId, pushData.toString());
    }

    public synchronized JSONObject getReceivedPushData(String pushId) {
        JSONObject jObj = null;
        try {
            // A missing pushId yields a null string, for which null is
            // returned.
            String data = mPushReceivedPref.getAttribute(pushId);
            if (data != null) jObj = new JSONObject(data);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
        }

        return jObj;
    }

    public boolean setFeedbackUrl(String url) {
        return mPushPref.setAttribute(MPushNotificationFeedbackDMS.FEEDBACK_URL_KEY, url);
    }

    public String getFeedbackUrl() {
        return mPushPref.getAttribute(MPushNotificationFeedbackDMS.FEEDBACK_URL_KEY);
    }

    public int getRemainingNotificationCount() {
        // Counts stored received payloads, not queued feedback records.
        return mPushReceivedPref.getAll().size();
    }

    public boolean makeFeedbackDataSaveToFile(String key, JSONObject jObj) {
        // The key identifies the record for deletion after upload; saving again under the same key
        // overwrites the earlier record.
        return mPushPref.setAttribute(key, jObj.toString());
    }

    public boolean removeSavedFeedbackData(String pushId) {
        return mPushPref.removeAttribute(pushId);
    }

    public boolean removeSavedPushData(String pushId) {
        return mPushReceivedPref.removeAttribute(pushId);
    }

    /**
     * 쌓여있는 push 데이터 제거
     */
    public boolean clearAll() {
        // Clears only the received-payload file; queued feedback, the device id and the URLs are
        // kept.
        return mPushReceivedPref.clearAll();
    }

}
