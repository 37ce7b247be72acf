/*
 * Schedules, cancels, lists and re-arms local notifications, and turns a fired alarm into a system
 * notification and a JavaScript event. schedule stores one JSON record per caller id in the
 * preference store and sets an RTC alarm whose broadcast PendingIntent uses a time-derived alarmId
 * as its request code. cancelNotification rebuilds a PendingIntent from that stored alarmId to
 * cancel it. onApplicationCreate reads the stored records back, moves elapsed repeating dates
 * forward by their interval, and re-arms them through rescheduleAlarm. When an alarm fires,
 * onLocalNotificationReceive posts a notification whose content intent opens the launcher
 * activity, and onLocalNotificationNotify passes that intent's extras to the web page through a
 * script call.
 */
package com.solvador.command.localnotification;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.solvador.api.MxpActivity;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPNotificationChannel;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.localnotification.exception.NotExistLocalNotification;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.localnotification.MXPLocalNotificationPlugin;
import com.solvador.report.MXPReportHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited context field is filled by setContext and is read by the receive path and the
 * private helpers, while the activity field is read by schedule and cancelNotification.
 */
public final class MLocalNotification extends MXPLocalNotificationPlugin {

    /**
     * Holds one JSON string per notification id. It is set by the activity constructor or by
     * setContext, so after the no-arg constructor it stays null until setContext runs.
     */
    private LocalNotificationPrefs store;
    /**
     * Used as the Context for AlarmManager and PendingIntent in schedule and cancelNotification.
     * It is null after the no-arg constructor.
     */
    private MxpActivity activity = null;

    /**
     * Static, so one setting covers every instance. It is written only through applyTimestampIds
     * and is read when a notification id is chosen.
     */
    private static boolean useTimestampIds = true;

    private String notificationTag;

    /**
     * Every enum below is used only through name(), as JSON keys and intent extra keys. Renaming a
     * constant changes the stored record format and the extras the receiver reads.
     */
    private enum payloadKey {
        alertBody, badge, sound, image
    }

    private enum imageKey {
        android, ios
    }

    /**
     * Keys of the stored record. onApplicationCreate reads each of them back with getInt, getLong,
     * getJSONObject and getString, so a record missing any of them throws JSONException there.
     */
    private enum lnKey {
        date, payload, userdata, interval, id
    }

    /**
     * alarmId is used both in the stored record and as an intent extra. intervalType is the extra
     * that carries the value stored in the record under "interval".
     */
    private enum utilKey {
        intervalType, alarmId
    }

    private enum userDataKey {
        userdata
    }

    /**
     * A static synchronized method locks the class object. setTimestampIds is synchronized on the
     * instance and then takes this class lock.
     */
    private synchronized static void applyTimestampIds(boolean ts) {
        useTimestampIds = ts;
    }

    public MLocalNotification(MxpActivity activity) {
        this.activity = activity;
        // Binds the store to the activity context, so schedule and cancel can run right after
        // construction.
        store = LocalNotificationPrefs.getInstance(activity);
    }

    // 이 생성자를 통해서 생성된 MLocalNotification 객체는 activity 변수의 값이 null 인 상태로
    // 생성되기 때문에 액티비티가 필요한 동작을 수행하면 문제가 발생할수 있음. 유의 바람.
    public MLocalNotification() {
        this.activity = null;
    }

    @Override
    public final void setContext(Context context) {
        // Rebinds the store to the given context before the base class receives it. This lets a
        // no-arg instance read and write records.
        store = LocalNotificationPrefs.getInstance(context);
        super.setContext(context);
    }

    @SuppressWarnings("unused")
    public final synchronized boolean schedule(long date, JSONObject payload, JSONObject userdata, int interval, String id) throws JSONException {

        String alertBody = LocalNotificationUtil.getJsonString(payload, payloadKey.alertBody.name());
        String sound = LocalNotificationUtil.getJsonString(payload, payloadKey.sound.name());
        String image;
        // opt returns the raw value, or null when the key is absent. The cast succeeds only for a
        // string or null, and any other type falls into the catch with image set to null.
        try {
            image = (String) payload.opt(payloadKey.image.name());
        }
        catch (ClassCastException e) {
            image = null;
            LogUtil.log("MLocalNotification", "image is string called 'null' or image value is not valid.");
        }

        // Only a non-empty image string that is not the literal "null" goes on to the
        // LocalNotificationUtil lookup of the android key. That lookup's result replaces image.
        if (image != null && !"".equals(image) && !"null".equals(image)) {
            JSONObject imageObj = LocalNotificationUtil.getJsonObject(payload, payloadKey.image.name());
            image = LocalNotificationUtil.getJsonString(imageObj, imageKey.android.name());
        }

        // 구별되도록 현재시간 기반
        int AlarmId = (int) System.currentTimeMillis();

        // This record is what getNotification returns and what onApplicationCreate uses to re-arm
        // the alarm after the process starts again.
        JSONObject obj = new JSONObject();
        obj.put(lnKey.date.name(), date);
        obj.put(lnKey.payload.name(), payload);
        obj.put(lnKey.userdata.name(), userdata);
        obj.put(lnKey.interval.name(), interval);
        obj.put(lnKey.id.name(), id);
        obj.put(utilKey.alarmId.name(), AlarmId);

        // 동일 아이디로 저장시 기존 정보 삭제
        try {
            // Cancelling first removes any alarm and record already stored under this id before
            // the new ones are written. When nothing is stored, NotExistLocalNotification is
            // thrown and only logged, so scheduling continues.
            this.cancelNotification(id);
        }
        catch (NotExistLocalNotification e) {
            LogUtil.log("MLocalNotification", e);
        }

        // The alarm is set only when the store write succeeds, so each alarm set here has a stored
        // record.
        boolean ret = store.putValue(id, obj.toString());

        // 로컬 푸시 호출 등록
        if (ret) {
            // activity must be non-null at this point.
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // The extras carry everything the notification needs to display, so the receiver does
            // not read the store when the alarm fires.
            Intent alarmIntent = new Intent(activity, LocalNotificationReceiver.class);
            alarmIntent.putExtra(payloadKey.alertBody.name(), alertBody);
            alarmIntent.putExtra(payloadKey.sound.name(), sound);
            alarmIntent.putExtra(payloadKey.image.name(), image);
            alarmIntent.putExtra(userDataKey.userdata.name(), userdata.toString());
            alarmIntent.putExtra(utilKey.intervalType.name(), interval);
            alarmIntent.putExtra(utilKey.alarmId.name(), AlarmId);
            alarmIntent.putExtra(lnKey.id.name(), id);

            // From Android 12 (S) a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing PendingIntent that matches.
            int flag =
                    Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                            PendingIntent.FLAG_UPDATE_CURRENT;
            // PendingIntent matching ignores extras, so the distinct request code is what keeps
            // alarms for different ids from collapsing into one PendingIntent.
            PendingIntent displayIntent = PendingIntent
                    .getBroadcast(activity, AlarmId, alarmIntent, flag);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);

            // AlarmManager Intent에 전달
            am.set(AlarmManager.RTC, date, displayIntent);
        }

        // false means the record was not stored and no alarm was set.
        return ret;
    }

    /**
     * Works like schedule but keeps the caller's AlarmId, uses the Application context, does not
     * cancel first, and sets the alarm before storing. Reusing the request code with
     * FLAG_UPDATE_CURRENT replaces any matching pending alarm and keeps the match that
     * cancelNotification relies on.
     */
    @SuppressWarnings("unused")
    private boolean rescheduleAlarm(
        long date,
        JSONObject payload,
        JSONObject userdata,
        int interval,
        String id,
        int AlarmId,
        Application app
    ) throws JSONException {

        // The payload parsing is the same as in schedule: alertBody and sound are read, and image
        // is resolved to its android entry when it is a non-empty string.
        String alertBody = LocalNotificationUtil.getJsonString(payload, payloadKey.alertBody.name());
        String sound = LocalNotificationUtil.getJsonString(payload, payloadKey.sound.name());
        String image;
        try {
            image = (String) payload.opt(payloadKey.image.name());
        }
        catch (ClassCastException e) {
            image = null;
            LogUtil.log("MLocalNotification", "image is string called 'null' or image value is not valid.");
        }

        if (image != null && !"".equals(image) && !"null".equals(image)) {
            JSONObject imageObj = LocalNotificationUtil.getJsonObject(payload, payloadKey.image.name());
            image = LocalNotificationUtil.getJsonString(imageObj, imageKey.android.name());
        }

        // 로컬 푸시 호출 등록
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // As in schedule, the id extra is put on this intent, so a rescheduled alarm delivers
        // its id to the receiver.
        Intent alarmIntent = new Intent(app, LocalNotificationReceiver.class);
        alarmIntent.putExtra(lnKey.id.name(), id);

        alarmIntent.putExtra(payloadKey.alertBody.name(), alertBody);
        alarmIntent.putExtra(payloadKey.sound.name(), sound);
        alarmIntent.putExtra(payloadKey.image.name(), image);
        alarmIntent.putExtra(userDataKey.userdata.name(), userdata.toString());
        alarmIntent.putExtra(utilKey.intervalType.name(), interval);
        alarmIntent.putExtra(utilKey.alarmId.name(), AlarmId);

        // The mutability flags are chosen the same way as in schedule.
        int flag =
                Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT;
        // AlarmId comes from the stored record, so this PendingIntent matches the one
        // cancelNotification rebuilds for the same id.
        PendingIntent displayIntent = PendingIntent
                .getBroadcast(app, AlarmId, alarmIntent, flag);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        // AlarmManager Intent에 전달
        am.set(AlarmManager.RTC, date, displayIntent);

        // The record is rewritten with the possibly advanced date, so the next process start
        // counts from that date.
        JSONObject obj = new JSONObject();
        obj.put(lnKey.date.name(), date);
        obj.put(lnKey.payload.name(), payload);
        obj.put(lnKey.userdata.name(), userdata);
        obj.put(lnKey.interval.name(), interval);
        obj.put(lnKey.id.name(), id);
        obj.put(utilKey.alarmId.name(), AlarmId);

        return store.putValue(id, obj.toString());
    }

    /**
     * Throws NotExistLocalNotification when no record exists for the id or the record has no
     * alarmId. A JSONException from malformed data is reported and also turned into
     * NotExistLocalNotification. activity must be non-null.
     */
    @SuppressWarnings("AlarmManager")
    public final boolean cancelNotification(String id) throws NotExistLocalNotification {

        try {
            // 파라메터가 없으면 fail
            String scheduleData = store.getValue(id);
            if (scheduleData == null) {
                throw new NotExistLocalNotification("파라메터가 이상함.");
            }

            JSONObject localNotiObj = new JSONObject(scheduleData);
            if (!localNotiObj.has(utilKey.alarmId.name())) {
                throw new NotExistLocalNotification("파라메터가 이상함.");
            }

            // getInt can still throw JSONException when alarmId is not numeric. That exception is
            // caught below.
            int AlarmId = localNotiObj.getInt(utilKey.alarmId.name());
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // This Intent has no extras but still matches the scheduled one, because the match
            // uses the component and the request code, not the extras.
            Intent alarmIntent = new Intent(activity, LocalNotificationReceiver.class);

            int flag =
                    Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                            PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent displayIntent = PendingIntent
                    .getBroadcast(activity, AlarmId, alarmIntent, flag);

            // am.cancel drops the pending alarm. displayIntent.cancel also invalidates the
            // PendingIntent itself, so it can no longer be sent.
            am.cancel(displayIntent);
            displayIntent.cancel();

            // The result is whatever the store's removal returns.
            return store.remove(id);
        }
        catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("MLocalNotification", e);
            throw new NotExistLocalNotification("파라메터가 이상함.");
        }
    }

    /**
     * Throws NotExistLocalNotification when the store map is null or empty. The loop stops at the
     * first cancel that returns false, and an exception from any single cancel propagates, leaving
     * the remaining records in place.
     */
    @SuppressWarnings("all")
    public final boolean cancelAll() throws JSONException, NotExistLocalNotification {

        Map<String, ?> prefs = this.store.getAll2();

        boolean flag = true;

        if (prefs != null && prefs.size() > 0) {
            Iterator<String> iter = prefs.keySet().iterator();

            while (iter.hasNext()) {
                String id = iter.next();
                // Each successful call also removes the record from the store.
                flag = this.cancelNotification(id);

                if (flag == false) {
                    break;
                }
            }
        }
        else {
            throw new NotExistLocalNotification("파라메터가 이상함.");
        }

        return flag;
    }

    /**
     * Returns null when nothing is stored under the id. Malformed stored JSON throws
     * JSONException.
     */
    @SuppressWarnings("unused")
    public final JSONObject getNotification(String id) throws JSONException {
        String result = store.getValue(id);

        if (result == null) {
            return null;
        }

        JSONObject obj = new JSONObject(result);

        return obj;
    }

    /**
     * Returns an empty array when the store map is null. The order follows the map's key
     * iteration, and one malformed record throws and aborts the whole listing.
     */
    @SuppressWarnings("all")
    public final JSONArray getAllNotifications() throws JSONException {

        JSONArray array = new JSONArray();
        Map<String, ?> prefs = store.getAll2();

        if (prefs != null) {
            Iterator<String> iter = prefs.keySet().iterator();

            while (iter.hasNext()) {
                String id = iter.next();

                JSONObject obj = this.getNotification(id);
                array.put(obj);
            }
        }

        return array;
    }

    /**
     * Errors inside the try are reported and logged, and the base class is still called.
     * createContentIntent runs before the try, so its exceptions propagate to the caller.
     */
    @Override
    @SuppressWarnings("unused")
    public final boolean onLocalNotificationReceive(Context context, Intent intent) {
        int NOTIFICATION_ID;
        Notification notification = null;
        // Uses the inherited context field, not the context parameter. The parameter is used only
        // for the wake lock.
        NotificationManager mNotifyMgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With timestamp ids, each notification gets its own id and stays next to earlier ones.
        // With the fixed 12345, notify replaces the previous notification that has the same id.
        if (useTimestampIds) {
            NOTIFICATION_ID = (int) System.currentTimeMillis();
        }
        else {
            NOTIFICATION_ID = 12345;
        }

        // NOTIFICATION_ID is also the request code of the content intent. With the fixed id,
        // FLAG_UPDATE_CURRENT overwrites the extras of the previous notification's content intent.
        PendingIntent contentIntent = createContentIntent(intent, NOTIFICATION_ID);
        try {
            // 앱이 포그라운드에 있는지 확인
            ActivityManager activityManager = (ActivityManager) this.context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager
                    .getRunningAppProcesses();

            boolean isActivityFound = false;

            // The label lets the inner loop's break leave both loops as soon as a foreground
            // process lists this package.
            appCheck:
            for (ActivityManager.RunningAppProcessInfo info : services) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : info.pkgList) {
                        if (activeProcess.equals(this.context.getPackageName())) {
                            isActivityFound = true;
                            break appCheck;
                        }
                    }

                }
            }

            // In the foreground, the content intent is sent right away, which opens the launcher
            // activity with the alarm extras without a tap. The notification is still posted
            // below.
            if (isActivityFound) {
                contentIntent.send();
            }

            // 푸시를 받을 때 screen을 on 해주기 위함.
            if(MxpBaseProperties.forceWakeScreenOnLocalNotification) {
                // DMS 가 호출된 시점에서 화면을 켜기 위한 부분.
                PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                // ON_AFTER_RELEASE keeps it on briefly after release. acquire(10000) releases the
                // lock by itself after 10 seconds.
                PowerManager.WakeLock wl = manager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "DMS:"+"MLocalNotification"
                );
                wl.acquire(10000);
            }


            // The app label is used as both the title and the ticker, and the alert body becomes
            // the content text.
            String appName = this.context.getPackageManager().getApplicationLabel(
                    this.context.getApplicationInfo()).toString();
            String mContext = (String) intent.getStringExtra(payloadKey.alertBody.name());
            String sound = (String) intent.getStringExtra(payloadKey.sound.name());
            String image = intent.getStringExtra(payloadKey.image.name());

            ApplicationInfo applicationInfo = this.context.getApplicationInfo();
            // When ApplicationInfo is null, the target stays 0, which selects the "icon" drawable
            // below.
            int targetSdkVersion = 0;
            if (applicationInfo != null) {
                targetSdkVersion = applicationInfo.targetSdkVersion;
            }

            int icon = 0;
            // Apps targeting Lollipop or later look up material_push_icon. getIdentifier returns 0
            // when no such drawable exists.
            if (targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                icon = this.context.getResources().getIdentifier("material_push_icon", "drawable",
                                                                 this.context.getPackageName());
            }
            else {
                icon = this.context.getResources().getIdentifier("icon", "drawable", this.context.getPackageName());
            }

            // A payload image name overrides the default icon only when a drawable with that name
            // exists.
            if (image != null && image.length() > 0) {
                String iconName = image;

                // Only the last extension is stripped: "bell.png" becomes "bell" and "a.b.png"
                // becomes "a.b".
                if (image.contains(".")) {
                    iconName = image.substring(0, image.lastIndexOf('.'));
                }

                int iconTmp = this.context.getResources().getIdentifier(iconName, "drawable",
                                                                        this.context.getPackageName());
                if (iconTmp > 0) {
                    icon = iconTmp;
                }
            }

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound != null && sound.length() > 0) {
                String soundName = sound;

                if (sound.contains(".")) {
                    soundName = sound.substring(0, sound.lastIndexOf('.'));
                }

                int soundTmp = this.context.getResources().getIdentifier(soundName, "raw", this.context.getPackageName());
                if (soundTmp > 0) {
                    soundUri = Uri.parse("android.resource://" + this.context.getPackageName() + "/" + soundTmp);
                }
            }

            Notification.Builder notiBuilder = null;
            // Below Android 8, sound, vibration defaults and soundUri are set on the builder. From
            // Android 8 they come from the channel created by MXPNotificationChannel, so soundUri
            // is not applied there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notiBuilder = new Notification.Builder(this.context).setSmallIcon(icon)
                        .setTicker(appName)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(appName)
                        .setContentText(mContext)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentIntent(contentIntent)
                        .setSound(soundUri);
            }
            else {
                //MXPNotificationChannel 생성
                NotificationChannel channel = new MXPNotificationChannel(this.context.getApplicationContext()).createChannel();
                //Notification Channel ID 전달
                notiBuilder = new Notification.Builder(this.context, channel.getId()).setSmallIcon(icon)
                        .setTicker(appName)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(appName)
                        .setContentText(mContext)
                        .setContentIntent(contentIntent);
            }

            // Shows the time that was set with setWhen.
            notiBuilder.setShowWhen(true);
            notification = notiBuilder.build();

            mNotifyMgr.notify(NOTIFICATION_ID, notification);
        }
        catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            String message = e.getMessage();
            LogUtil.log("MLocalNotification", message);
        }

        // Called whether or not the notification was posted.
        return super.onLocalNotificationReceive(context, intent);
    }

    /**
     * Builds the same notification as the inline code in onLocalNotificationReceive, but through
     * getIconResource, getSoundUri and buildNotificationBuilder.
     */
    @SuppressWarnings("unused")
    private Notification buildNotification(Intent intent, PendingIntent contentIntent) throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        String appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        String mContext = intent.getStringExtra(payloadKey.alertBody.name());
        String sound = intent.getStringExtra(payloadKey.sound.name());
        String image = intent.getStringExtra(payloadKey.image.name());

        int icon = getIconResource(image);
        Uri soundUri = getSoundUri(sound);

        Notification.Builder builder = buildNotificationBuilder(icon, appName, mContext, contentIntent, soundUri);
        return builder != null ? builder.build() : null;
    }

    /**
     * The two branches match the inline builder in onLocalNotificationReceive: sound and vibration
     * are set below Android 8, and a channel id is used from Android 8 on.
     */
    private Notification.Builder buildNotificationBuilder(int icon, String appName, String mContext, PendingIntent contentIntent, Uri soundUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context).setSmallIcon(icon)
                    .setTicker(appName)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(appName)
                    .setContentText(mContext)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(contentIntent)
                    .setSound(soundUri)
                    .setShowWhen(true);
        } else {
            NotificationChannel channel = new MXPNotificationChannel(context.getApplicationContext()).createChannel();
            return new Notification.Builder(context, channel.getId()).setSmallIcon(icon)
                    .setTicker(appName)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(appName)
                    .setContentText(mContext)
                    .setContentIntent(contentIntent)
                    .setShowWhen(true);
        }
    }



    /**
     * Resolves the launcher activity's class by name. When that class cannot be loaded, it falls
     * back to Notification.class.
     */
    private PendingIntent createContentIntent(Intent intent, int NOTIFICATION_ID) {

        Class<?> mainClass;
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());

        try {
            mainClass = Class.forName(mainIntent.getComponent().getClassName());

        } catch (ClassNotFoundException e) {
            mainClass = null;
            LogUtil.log("MLocalNotification", e);
        }
        if (mainClass == null) {
            mainClass = Notification.class;
        }

        Intent innerIntent = new Intent(context, mainClass);
        // Copies every alarm extra. localNotificationId and isLocalNotification are added next,
        // and onLocalNotificationNotify filters those out again.
        innerIntent.putExtras(intent.getExtras());
        // SINGLE_TOP reuses an activity instance already on top instead of stacking a new one.
        // EXCLUDE_FROM_RECENTS keeps the launched task out of the recents list.
        innerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        innerIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        innerIntent.putExtra("localNotificationId", NOTIFICATION_ID);
        innerIntent.putExtra("isLocalNotification", true);

        int mutableFlag =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT;

        // The request code is the notification id, so with timestamp ids each notification keeps
        // its own extras.
        return PendingIntent
                .getActivity(context, NOTIFICATION_ID, innerIntent, mutableFlag);
    }


    /**
     * Makes the same timestamp-or-fixed choice as the inline code in onLocalNotificationReceive.
     */
    private static int nextNotificationId() {
        if (useTimestampIds) {
            return (int) System.currentTimeMillis();
        }
        else {
            return 12345;
        }
    }

    /**
     * Turns the intent extras into one JSON object, skipping bookkeeping keys, and fires it to the
     * web page as a 'localnotification' event. For example, extras alertBody="Hi", id="a1" and
     * userdata "{\"k\":1}" give {"alertBody":"Hi","id":"a1","userdata":{"k":1}} plus any non-null
     * sound or image.
     */
    @SuppressWarnings("unused")
    @Override
    public final boolean onLocalNotificationNotify(MXPBaseActivity baseActivity, Intent i) {

        LogUtil.log("alarm", "MLocal Notification - onLocalNotificationNotify call");
        JSONObject object = new JSONObject();
        String key;
        Iterator<String> iter = i.getExtras().keySet().iterator();

        while (iter.hasNext()) {
            key = iter.next();
            if (!key.equals("localNotificationId")
                && !key.equals("isLocalNotification")
                && !key.equals("isNewIntent")
                && !key.equals("android.intent.extra.ALARM_COUNT")
                && !key.equals("loadUrlTimeoutValue")
                && !key.equals(utilKey.alarmId.name())
                && !key.equals(utilKey.intervalType.name())
            ) {
                try {
                    if (key.equals("userdata")) {
                        // schedule stored userdata as a string, so it is parsed back into an
                        // object here. Malformed text is reported and that key is left out.
                        JSONObject obj = new JSONObject((String) i.getExtras().get(key));
                        object.put("userdata", obj);
                    }
                    else {
                        // Putting a null value into a JSONObject removes that key, so extras such
                        // as a null image do not appear.
                        object.put(key, i.getExtras().get(key));
                    }
                }
                catch (JSONException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("MLocalNotification", e);
                }
            }
        }
        String jsonStr = object.toString();

        LogUtil.log("MLocalNotification", "localNotificationCallBack(" + jsonStr + ")");
        // The JSON text is placed directly into the script as an object literal.
        String sScript = "Mxp.fireMessageEvent('localnotification', " + jsonStr + ", false);";
        baseActivity.sendJavascript(sScript);

        return super.onLocalNotificationNotify(baseActivity, i);

    }

    /**
     * Re-arms the stored alarms when the application starts. A future date is re-armed unchanged.
     * An elapsed date is first moved forward by the interval until it is later than now. A
     * JSONException aborts the remaining records and is only logged.
     */
    @SuppressWarnings("all")
    @Override
    public final boolean onApplicationCreate(Application app) {

        try {
            // Reads through the store, so a store must already be bound by the constructor or by
            // setContext.
            JSONArray nofitications = this.getAllNotifications();

            if (nofitications.length() > 0) {
                for (int i = 0; i < nofitications.length(); i++) {
                    JSONObject data = nofitications.getJSONObject(i);
                    int interval = data.getInt(lnKey.interval.name());
                    long date = data.getLong(lnKey.date.name());
                    JSONObject payload = data.getJSONObject(lnKey.payload.name());
                    JSONObject userdata = data.getJSONObject(lnKey.userdata.name());
                    String id = data.getString(lnKey.id.name());
                    int AlarmId = data.getInt(utilKey.alarmId.name());

                    // 해당 시간 경과 되지않음
                    if ((long) System.currentTimeMillis() <= date) {
                        // 알람 등록
                        this.rescheduleAlarm(date, payload, userdata, interval, id, AlarmId, app);
                    }
                    // 해당 시간 경과 되었지만 반복일정으로 시간구하는 로직
                    else {
                        Calendar calendarNew = Calendar.getInstance();
                        calendarNew.setTimeInMillis(date);

                        // Interval codes: 100 steps by 10 seconds, 1 by a minute, 2 by an hour, 3
                        // by a day, 4 by a week, 5 by a month and 6 by a year. For example, a
                        // daily alarm stored for Monday 09:00 and checked on Thursday at 10:30
                        // steps through Tuesday, Wednesday and Thursday to Friday 09:00.
                        switch (interval) {
                            // 10초 단위로 검색
                            case 100:
                                // set relies on the lenient Calendar to carry overflow into the
                                // next field, so second 55 + 10 becomes 05 of the next minute. The
                                // loop stops at the first time strictly after now.
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.SECOND, calendarNew.get(Calendar.SECOND) + 10);
                                }
                                break;
                            // 분 단위로 검색
                            case 1:
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.MINUTE, calendarNew.get(Calendar.MINUTE) + 1);
                                }
                                break;
                            // 시 단위로 검색
                            case 2:
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.HOUR, calendarNew.get(Calendar.HOUR) + 1);
                                }
                                break;
                            // 일 단위로 검색
                            case 3:
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.DATE, calendarNew.get(Calendar.DATE) + 1);
                                }
                                break;
                            // 주 단위로 검색
                            case 4:
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.DATE, calendarNew.get(Calendar.DATE) + 7);
                                }
                                break;
                            // 월 단위로 검색
                            case 5:
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.MONTH, calendarNew.get(Calendar.MONTH) + 1);
                                }
                                break;
                            // 년 단위로 검색
                            case 6:
                                while ((long) System.currentTimeMillis() >= calendarNew.getTimeInMillis()) {
                                    calendarNew.set(Calendar.YEAR, calendarNew.get(Calendar.YEAR) + 1);
                                }
                                break;
                            //없거나 그외의 케이스는 그냥 패스
                            case 0:

                            // Code 0 and unknown codes leave calendarNew at the stored elapsed
                            // date, which is then re-armed unchanged. AlarmManager fires an RTC
                            // alarm set in the past right away.
                            default:
                        }

                        // Reschedule
                        this.rescheduleAlarm(calendarNew.getTimeInMillis(),
                                             payload,
                                             userdata,
                                             interval,
                                             id,
                                             AlarmId,
                                             app);
                    }
                }
            }
        }
        catch (JSONException e) {
            LogUtil.log("MLocalNotification", e);
        }

        return super.onApplicationCreate(app);
    }

    /**
     * Always returns true. The change applies to every instance and to the next notification that
     * is received.
     */
    public final synchronized boolean setTimestampIds(boolean ts) {
        applyTimestampIds(ts);
        return true;
    }

    /**
     * Resolves the sound the same way as the inline code in onLocalNotificationReceive: a raw
     * resource whose name matches after extension stripping wins, and otherwise the default
     * notification sound is used.
     */
    private Uri getSoundUri(String sound) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (sound != null && sound.length() > 0) {
            String soundName = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
            int soundTmp = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (soundTmp > 0) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundTmp);
            }
        }
        return soundUri;
    }

    /**
     * Returns 0 when ApplicationInfo is null.
     */
    private int getTargetSdk() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo != null ? applicationInfo.targetSdkVersion : 0;
    }

    /**
     * Chooses material_push_icon or icon by target SDK, then lets an existing drawable named after
     * the image, with its extension stripped, override that choice.
     */
    private int getIconResource(String image) {
        int targetSdkVersion = getTargetSdk();
        int icon = targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP
                ? context.getResources().getIdentifier("material_push_icon", "drawable", context.getPackageName())
                : context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        if (image != null && image.length() > 0) {
            String iconName = image.contains(".") ? image.substring(0, image.lastIndexOf('.')) : image;
            int iconTmp = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (iconTmp > 0) {
                icon = iconTmp;
            }
        }

        return icon;
    }

    /**
     * Returns true at the first foreground process whose package list contains this package.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : info.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same wake lock as the inline code in onLocalNotificationReceive. The tag resolves to
     * "DMS:MLocalNotification", and the lock releases itself after 10 seconds.
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        Context context = this.context;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = manager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "DMS:" + MLocalNotification.class.getSimpleName()
        );
        wl.acquire(10000);
    }

}
