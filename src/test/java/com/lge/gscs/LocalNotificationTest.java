/*
 * Checks that BLocalNotification saves entries, schedules RTC alarms for their dates, finds and
 * removes them, and answers its error codes. It also checks that a fired alarm posts a
 * notification and opens an activity whose intent reaches the page. Each test first drops the
 * per-process store and its alarms, resets the configuration, and starts a new harness. Each
 * plugin call goes through call(), which answers a POST_NOTIFICATIONS request; fire() and the
 * alarm helpers work on the shadow AlarmManager.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solvador.R;
import com.solvador.command.localnotification.LocalNotificationPrefs;
import com.solvador.permission.PermissionError;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private AppHarness app;

    @Before
    public void start() throws Exception {
        // The store and alarms are dropped before start, and configure() undoes any configuration
        // a previous test left.
        forgetStore();
        AppHarness.configure();
        app = AppHarness.start();
    }

    /**
     * The store is kept per process and a new test is a new process: the store and the alarms that
     * the last test's store set again at this test's start are dropped.
     */
    private static void forgetStore() throws Exception {
        // The private static instance field is set to null, and every scheduled alarm is cancelled
        // by its operation.
        Field instance = LocalNotificationPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
    }

    /** Calls the plugin and answers its notification permission request as the person would. */
    private AppHarness.Result call(String action, String args, int grant) throws Exception {
        String callbackId = app.nextCallbackId("BLocalNotification");
        app.pluginManager.exec("BLocalNotification", action, callbackId, args);
        // Every action must ask for POST_NOTIFICATIONS first, so the request is answered on each
        // call.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, app.answerPermissions(grant)[0]);
        return app.result(callbackId);
    }

    private AppHarness.Result call(String action, String args) throws Exception {
        return call(action, args, PackageManager.PERMISSION_GRANTED);
    }

    /**
     * For example, entry("n1", date, 0) gives a one-element array with id n1, room 7 in its
     * userdata and interval 0.
     */
    private static String entry(String id, long date, int interval) {
        return "[{\"date\":" + date + ",\"payload\":{\"alertBody\":\"Time for a break\",\"sound\":\"\",\"image\":\"\"},"
                + "\"userdata\":{\"room\":\"7\"},\"interval\":" + interval + ",\"id\":\"" + id + "\"}]";
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers the next alarm to its receiver as Android does when its time comes. */
    private void fire() throws Exception {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // pump is called so that what the fired receiver started has run before the checks.
        app.pump();
    }

    /** The next alarm is set for the date, within the host clock's rounding. */
    private void assertAlarmAt(long date) {
        assertEquals(AlarmManager.RTC, alarms().peekNextScheduledAlarm().getType());
        // The trigger may differ from date by up to 2000 ms.
        assertEquals(date, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 2000);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void savedNotificationFiresPostsItsNotificationAndReachesThePage() throws Exception {
        long date = System.currentTimeMillis() + 60000;
        assertTrue(call("save", entry("n1", date, 0)).ok());
        assertAlarmAt(date);
        assertEquals("7", call("find", "[\"n1\"]").json().getJSONObject("userdata").getString("room"));

        fire();

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Time for a break", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // A one-shot entry is gone once fired, so find fails.
        assertFalse(call("find", "[\"n1\"]").ok());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Started activities are skipped until one carries isLocalNotification; handing it to
        // newIntent makes the page get fireMessageEvent with the entry's userdata.
        while (!opened.getBooleanExtra("isLocalNotification", false)) {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        app.controller.newIntent(opened);
        assertTrue(app.awaitJavascript("Mxp.fireMessageEvent('localnotification'").contains("\"room\":\"7\""));
        long later = System.currentTimeMillis() + 60000;
        // An entry whose payload has only alertBody also saves.
        assertTrue(call("save", "[{\"date\":" + later + ",\"payload\":{\"alertBody\":\"No picture\"},\"userdata\":{},\"interval\":0,\"id\":\"n2\"}]").ok());
    }

    @Test
    public void repeatingNotificationIsScheduledAgainAndKept() throws Exception {
        // With interval 1, the next alarm after firing must fall between before+59000 and
        // now+61000. The entry stays findable and one notification is posted.
        assertTrue(call("save", entry("daily", System.currentTimeMillis() + 1000, 1)).ok());

        long before = System.currentTimeMillis();
        fire();

        long next = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(next >= before + 59000 && next <= System.currentTimeMillis() + 61000);
        assertTrue(call("find", "[\"daily\"]").ok());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void removeFindAndTheirErrors() throws Exception {
        assertTrue(call("save", entry("a", System.currentTimeMillis() + 60000, 0)).ok());
        assertTrue(call("save", entry("b", System.currentTimeMillis() + 90000, 0)).ok());
        assertEquals(2, ((JSONArray) call("findAll", "[]").message).length());

        // remove answers the id and cancels only its alarm, leaving b's. Removing again answers
        // 300, and finding it answers 400.
        assertEquals("a", call("remove", "[\"a\"]").message);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(300, call("remove", "[\"a\"]").json().getInt("code"));
        assertEquals(400, call("find", "[\"a\"]").json().getInt("code"));
        assertTrue(call("removeAll", "[]").ok());
        assertNull(alarms().peekNextScheduledAlarm());
        // After removeAll, findAll answers 400 and a second removeAll answers 300.
        assertEquals(400, call("findAll", "[]").json().getInt("code"));
        assertEquals(300, call("removeAll", "[]").json().getInt("code"));

        // An entry without a date answers 100.
        assertEquals(100, call("save", "[{\"payload\":{},\"id\":\"c\"}]").json().getInt("code"));
        assertTrue(call("setLocalNotificationMulti", "[true]").ok());
        assertTrue(call("requestNotificationPermission", "[]").ok());
        // With the permission denied, save answers PermissionError's code and sets no alarm.
        AppHarness.Result denied = call("save", entry("d", System.currentTimeMillis() + 60000, 0), PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionError.error.getCode(), denied.json().getInt("code"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void storedAlarmsAreSetAgainWhenTheAppStarts() throws Exception {
        long date = System.currentTimeMillis() + 60000;
        assertTrue(call("save", entry("n1", date, 0)).ok());
        ((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarms().peekNextScheduledAlarm().operation);
        // The stored entry is kept while its alarm is cancelled, and running the application's
        // onCreate again sets the alarm at the same date.
        assertNull(alarms().peekNextScheduledAlarm());

        RuntimeEnvironment.getApplication().onCreate();

        assertAlarmAt(date);
    }
}
