/*
 * Queues push-feedback records in the feedback preference file and uploads them as one JSON POST,
 * at most ten records per request, to a stored feedback URL. Received push payloads are kept in a
 * second preference file keyed by push id. sendPushFeedbackData adds the device fields and calls
 * getFeedbackDatas, which fills the feedbackKey field with the keys of the batch. The asynchronous
 * success callback then deletes those keys and sends again when the batch was full. setFeedbackUrl
 * must be called before anything is sent.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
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

public class MPushNotificationFeedback {
    private final String PROJECT_NAME = "MPushNotificationFeedback";
    private final String PROTOCOL_VER = "1.1";
    /**
     * Upper bound on records per request; a batch of exactly this size triggers another send after
     * success.
     */
    private final int MAX_VAL = 10;
    public final int OPEN_TYPE_NORMAL_OPEN = 0;
    public final int OPEN_TYPE_PUSH_OPEN = 1;
    public final int OPEN_TYPE_PUSH_OPEN_BACK_FORE = 2;
    public static final String FEEDBACK_URL_KEY = "feedback-url";
    /**
     * Constant names are used verbatim as JSON field names through name(), so renaming one changes
     * the request format.
     */
    public enum pushFeedbackKey {
        version, deviceId, appId, platformName, platformType, appOpenDateTime, appOpenType, trackingId, remainingNotificationCount, feedback
    }


    Context context;
    private MPushFeedbackPrefManager mPushPref = null;
    private MPushReceivePrefManager mPushReceivedPref = null;

    /**
     * Keys of the batch last read by getFeedbackDatas, in the same order as the JSON array; the
     * success callback deletes these from storage.
     */
    private String[] feedbackKey;

    public MPushNotificationFeedback(Context context) {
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

            String deviceId = DeviceUtil.getDeviceId(context);
            if(deviceId != null) {
                // Separators are stripped, e.g. "AA:BB-CC" becomes "AABBCC"; a null id leaves the
                // deviceId field out, since org.json's put with a null value stores nothing.
                deviceId = deviceId.replaceAll(":", "");
                deviceId = deviceId.replaceAll("-", "");
            }

            JSONObject jObj = new JSONObject();
            jObj.put(pushFeedbackKey.version.name(), PROTOCOL_VER);
            jObj.put(pushFeedbackKey.deviceId.name(), deviceId);
            jObj.put(pushFeedbackKey.appId.name(), MxpBaseProperties.appId);
            jObj.put(pushFeedbackKey.platformType.name(), DeviceUtil.getDeviceType());
            jObj.put(pushFeedbackKey.platformName.name(), DeviceUtil.getPlatformName());

            final JSONArray arr = getFeedbackDatas();// 로컬에 저장되어 있는 max 수만큼 가져옴
            LogUtil.log(PROJECT_NAME, "feedback count = " + arr.length());
            LogUtil.log(PROJECT_NAME, "feedback Request = " + arr.toString());
            // An empty queue ends here without a request.
            if(arr.length() == 0) return false;

            jObj.put(pushFeedbackKey.feedback.name(), arr);

            LogUtil.log(PROJECT_NAME, "Push feedback Request = " + jObj.toString());
            httpManager.setBodyData(jObj.toString());

            // The request runs asynchronously, so this method returns before any response; stored
            // records are removed only in requestSuccessed.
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

                                // Records are deleted only after a success status, so a rejected
                                // upload leaves them for the next call.
                                for(int i = 0; i < feedbackKey.length; i++) {
                                    removeSavedFeedbackData(feedbackKey[i]);
                                }

                                feedbackKey = null;

                                if(arr.length() == MAX_VAL) {    //전송하려는 리스트가 max일때 한번더 체크해서 전송한다.
                                    // Example: with 13 queued records the first request sends 10
                                    // and this call sends the remaining 3; with exactly 10 the
                                    // follow-up finds none and stops at the empty check.
                                    sendPushFeedbackData();
                                }
                                LogUtil.log(PROJECT_NAME, "send success, 남은 데이터 = " + mPushPref.getAll().toString());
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

        // The result is false on every path, including after the request starts, so callers cannot
        // learn the upload outcome from it.
        return false;
    }

    private synchronized JSONArray getFeedbackDatas() {
        JSONArray array = new JSONArray();
        Map<String, ?> datas = mPushPref.getAll();
        // The URL shares the file with the records, so it is dropped from the local copy before
        // batching.
        datas.remove(MPushNotificationFeedback.FEEDBACK_URL_KEY);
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
                    feedbackKey[i] = key;
                    // Each stored value must be JSON object text; a parse error ends the loop, is
                    // reported, and the array built so far is returned.
                    array.put(new JSONObject(datas.get(key).toString()));
                    i++;
                }
            }
        } catch (JSONException e) {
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
            // A value that is not valid JSON is reported, and null is returned.
            jObj = new JSONObject(mPushReceivedPref.getAttribute(pushId));
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(PROJECT_NAME, e);
        }

        return jObj;
    }

    public boolean setFeedbackUrl(String url) {
        return mPushPref.setAttribute(MPushNotificationFeedback.FEEDBACK_URL_KEY, url);
    }

    public String getFeedbackUrl() {
        return mPushPref.getAttribute(MPushNotificationFeedback.FEEDBACK_URL_KEY);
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
        // Clears only the received-payload file; queued feedback and the feedback URL are kept.
        return mPushReceivedPref.clearAll();
    }

}
