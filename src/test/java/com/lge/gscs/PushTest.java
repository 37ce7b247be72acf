/*
 * Tests the Push plugin and MXPFireBaseMessagingService against a LocalServer that plays the push
 * backend. The server answers by path: service info lists URLs that point back to the server
 * itself, registration hands out a device id, and the feedback and topic list replies can be set
 * to fail through the volatile fields. start clears the singletons of the two push preference
 * managers, starts the server, points the app's service info address at it and starts the app. The
 * helpers poll with a 10 s deadline and pump the main looper between passes, because requests,
 * notifications and queued feedback all appear asynchronously.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.solvador.R;
import com.solvador.fcm.MXPFireBaseMessagingService;
import com.wellevel.mxp.module.pushnotification.MPushFeedbackPrefManager;
import com.wellevel.mxp.module.pushnotification.MPushReceivePrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private LocalServer server;
    private AppHarness app;
    /**
     * Volatile because the handler reads these on the server's pool threads while the test thread
     * changes them.
     */
    private volatile boolean serviceInfoUp = true;
    private volatile int topicStatus = 200;
    private volatile String feedbackCode = "200";

    @Before
    public void start() throws Exception {
        // Each manager keeps its instance in a static field named _instance; clearing it makes the
        // next getInstance build a new one for this test's app.
        for (Class<?> prefs : new Class<?>[] {MPushFeedbackPrefManager.class, MPushReceivePrefManager.class}) {
            Field instance = prefs.getDeclaredField("_instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new LocalServer(request -> {
            // Every reply starts with code "200" as a string, and the cases below add to it or
            // replace it.
            JSONObject reply = new JSONObject().put("code", "200");
            switch (request.path) {
                case "/push/serviceInfo":
                    Thread.sleep(300); // a remote server's delay, which the first registration must wait for
                    // With serviceInfoUp false, service info answers 503 and lists no URLs.
                    if (!serviceInfoUp) {
                        return LocalServer.Reply.of(503, "{\"code\":\"503\"}");
                    }
                    // Each URL points back to this server under /push/ plus the key's name, so
                    // subscribeUrl is answered at /push/subscribeUrl.
                    for (String key : new String[] {"registrationUrl", "feedbackUrl", "subsTopicListUrl", "subscribeUrl", "unSubscribeUrl", "pushAgreeUrl"}) {
                        reply.put(key, server.url("/push/" + key));
                    }
                    break;
                case "/push/registrationUrl":
                    reply.put("deviceId", "D1");
                    break;
                case "/push/feedbackUrl":
                    reply.put("code", feedbackCode);
                    break;
                case "/push/subsTopicListUrl":
                    if (topicStatus != 200) {
                        // A non-200 status carries an error body whose code, "E500", the plugin is
                        // expected to pass on.
                        return LocalServer.Reply.of(topicStatus, "{\"code\":\"500\",\"error\":{\"code\":\"E500\"}}");
                    }
                    reply.put("list", new JSONArray().put("news"));
                    break;
                default:
                    break;
            }
            // Every path not handled above, the legacy register path included, gets status 200
            // with the JSON built so far.
            return LocalServer.Reply.of(200, reply.toString(), "Content-Type", "application/json");
        });
        AppHarness.configure("http://127.0.0.1:8080/push/serviceInfo", server.url("/push/serviceInfo"));
        app = AppHarness.start();
    }

    @After
    public void stop() {
        // Frees the port and the server's threads after each test.
        server.close();
    }

    /**
     * Returns the nth request, counting from 1, whose path is exactly the given one, or fails
     * after 10 s.
     */
    private LocalServer.Request awaitRequest(String path, int nth) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            for (LocalServer.Request request : server.requests) {
                // Only requests to the given path raise the count, so nth 2 returns the second
                // registration even when other requests came in between.
                if (request.path.equals(path) && ++seen == nth) {
                    return request;
                }
            }
            // Pumping lets main-thread work that leads to a request go on while the test waits.
            app.pump();
            Thread.sleep(20);
        }
        throw new AssertionError("no request " + nth + " to " + path);
    }

    /** Waits until the service info that the start asked for is stored, its last URL included, then forgets it, as on a first run. */
    private void firstRun() throws Exception {
        MPushFeedbackPrefManager prefs = MPushFeedbackPrefManager.getInstance(app.activity);
        long end = System.currentTimeMillis() + 10000;
        while (prefs.getAttribute("pushAgreeUrl") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A short pause after pushAgreeUrl appears, before clearAll, so the stored keys are not
        // written again after the clear.
        Thread.sleep(100);
        prefs.clearAll();
    }

    private void deliver(String action, Intent intent) {
        // Builds the service with the given action and feeds it the intent through startCommand,
        // with flags 0 and start id 1, as the system would.
        Robolectric.buildService(MXPFireBaseMessagingService.class, intent.setAction(action)).create().startCommand(0, 1);
    }

    private void deliverMessage(String... extras) {
        Intent intent = new Intent();
        // Extras come as name and value pairs, so an odd count fails on the last index.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, intent);
    }

    private Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(manager).getAllNotifications().isEmpty()) {
                // Returns the first notification posted, which is the only one in these tests.
                return shadowOf(manager).getAllNotifications().get(0);
            }
            app.pump();
            Thread.sleep(20);
        }
        throw new AssertionError("no notification");
    }

    /**
     * Lists the app's process as cached, so code that checks the running processes sees the app in
     * the background.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[] {app.activity.getPackageName()};
        shadowOf((ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void newTokenOnFirstRunRegistersAfterServiceInfoAndUpdateRegistrationAnswers() throws Exception {
        firstRun();
        // The new token comes on a first run with no stored service info, so registration must
        // wait for the delayed service info reply.
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, new Intent());

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        JSONObject registration = new JSONObject(awaitRequest("/push/registrationUrl", 1).text());
        assertEquals(token, registration.getString("fcmToken"));
        assertEquals("com.lge.gscs", registration.getString("appId"));
        // The first registration carries an empty device id, since none has been handed out yet.
        assertEquals("", registration.getString("deviceId"));
        assertEquals(token, app.exec("Push", "getFCMToken", "[]").json().getString("FCMToken"));

        AppHarness.Result update = app.exec("Push", "updateRegistration",
                "[{\"pushUseFlag\":\"n\",\"userId\":\"u1\",\"userEmail\":\"u1@example.com\",\"userName\":\"U\"}]");
        assertTrue(update.ok());
        // The device id "D1" from the first registration reply is reused, and the flag "n" is sent
        // upper-cased as "N".
        assertEquals("D1", update.json().getString("deviceId"));
        JSONObject second = new JSONObject(awaitRequest("/push/registrationUrl", 2).text());
        assertEquals("D1", second.getString("deviceId"));
        assertEquals("N", second.getString("pushUseFlag"));
        assertEquals("N", second.getString("isAutoReg"));
    }

    @Test
    public void serverActionsPostToTheUrlsFromServiceInfo() throws Exception {
        // Fetches service info first, so the calls below have their URLs.
        assertTrue(app.exec("Push", "getCustomServerData", "[]").ok());

        AppHarness.Result topics = app.exec("Push", "getTopicList", "[{\"userId\":\"u1\"}]");
        assertEquals("news", topics.json().getJSONArray("list").getString(0));
        assertTrue(app.exec("Push", "subscribeTopic", "[{\"userId\":\"u1\",\"topicCodeList\":[\"news\"]}]").ok());
        assertEquals("news", new JSONObject(awaitRequest("/push/subscribeUrl", 1).text()).getJSONArray("topicCodeList").getString(0));
        assertTrue(app.exec("Push", "unSubscribeTopic", "[{\"userId\":\"u1\",\"topicCodeList\":[\"news\"]}]").ok());
        assertTrue(app.exec("Push", "updatePushAgree", "[{\"userId\":\"u1\",\"agree\":false}]").ok());
        assertFalse(new JSONObject(awaitRequest("/push/pushAgreeUrl", 1).text()).getBoolean("agree"));
        assertTrue(app.exec("Push", "sendFeedbackData", "[{\"feedbackType\":3,\"actionInfo\":\"R9\"}]").ok());
        JSONObject feedback = new JSONObject(awaitRequest("/push/feedbackUrl", 1).text());
        assertEquals("R9", feedback.getJSONArray("feedbackList").getJSONObject(0).getString("actionInfo"));

        // Two topic list calls are in flight at once, and each must be answered under its own
        // callback id.
        String first = app.nextCallbackId("Push");
        app.pluginManager.exec("Push", "getTopicList", first, "[{\"userId\":\"u1\"}]");
        String second = app.nextCallbackId("Push");
        app.pluginManager.exec("Push", "getTopicList", second, "[{\"userId\":\"u2\"}]");
        assertTrue(app.result(first).ok());
        assertTrue(app.result(second).ok());
    }

    @Test
    public void receivedPushPostsANotificationAndQueuedFeedbackIsClearedOnSuccess() throws Exception {
        assertTrue(app.exec("Push", "getCustomServerData", "[]").ok());
        toBackground();

        deliverMessage("from", "sender", "title", "Sale", "body", "Today only", "pushReqId", "R1");

        Notification notification = awaitNotification();
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
        JSONObject feedback = new JSONObject(awaitRequest("/push/feedbackUrl", 1).text());
        JSONObject item = feedback.getJSONArray("feedbackList").getJSONObject(0);
        assertEquals(1, item.getInt("feedbackType"));
        assertEquals("R1", item.getString("actionInfo"));
        // With the server's code 200, the queued feedback is removed.
        awaitQueuedFeedback(0);
        assertEquals(1.0, app.exec("Push", "getPushNoticationNumber", "[]").message);
    }

    @Test
    public void feedbackStaysQueuedWhenTheServerAnswersAnError() throws Exception {
        // The HTTP status stays 200 and only the code in the JSON says the feedback failed.
        feedbackCode = "500";
        assertTrue(app.exec("Push", "getCustomServerData", "[]").ok());
        toBackground();

        deliverMessage("from", "sender", "title", "Sale", "pushReqId", "R2");

        awaitRequest("/push/feedbackUrl", 1);
        // Gives the app time to handle the reply before the queue is counted.
        Thread.sleep(300);
        awaitQueuedFeedback(1);
    }

    /**
     * Counts the feedback entries queued in the preferences, which are the keys made only of
     * digits with an optional minus sign, so "17" and "-3" count and "pushAgreeUrl" does not; the
     * count is polled until it matches or 10 s pass, and then the last count fails the assertion.
     */
    private void awaitQueuedFeedback(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        int queued = -1;
        while (System.currentTimeMillis() < end) {
            queued = 0;
            for (String key : MPushFeedbackPrefManager.getInstance(app.activity).getAll().keySet()) {
                if (key.matches("-?\\d+")) {
                    queued++;
                }
            }
            if (queued == count) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(count, queued);
    }

    @Test
    public void tappedPushReachesThePageAndItsDataCanBeDeleted() throws Exception {
        toBackground();
        deliverMessage("from", "sender", "title", "Sale", "pushReqId", "R3");
        Notification notification = awaitNotification();

        // Sending the notification's PendingIntent records the activity start on the application's
        // shadow.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        // Passes the opened intent to the running activity, and the page must then be sent the
        // push event with its request id.
        app.controller.newIntent(opened);
        assertTrue(app.awaitJavascript("Mxp.fireMessageEvent('push'").contains("\"pushReqId\":\"R3\""));

        // The stored push's id comes with the intent as pushNotificationId, and deleting by that
        // id brings the count from 1 to 0.
        int id = opened.getIntExtra("pushNotificationId", -1);
        assertEquals(1.0, app.exec("Push", "getPushNoticationNumber", "[]").message);
        assertTrue(app.exec("Push", "deletePushNotificationData", "[\"" + id + "\"]").ok());
        assertEquals(0.0, app.exec("Push", "getPushNoticationNumber", "[]").message);
    }

    @Test
    public void topicListErrorsBeforeServiceInfoAndOnAServerError() throws Exception {
        firstRun();
        serviceInfoUp = false;
        // Stored service info was cleared and the server is down, so the topic list has no URL and
        // fails with "URL not found".
        assertFalse(app.exec("Push", "getCustomServerData", "[]").ok());
        AppHarness.Result first = app.exec("Push", "getTopicList", "[{\"userId\":\"u1\"}]");
        assertFalse(first.ok());
        assertTrue(first.json().getJSONObject("error").getString("message").contains("URL not found"));

        serviceInfoUp = true;
        topicStatus = 500;
        assertTrue(app.exec("Push", "getCustomServerData", "[]").ok());
        AppHarness.Result failed = app.exec("Push", "getTopicList", "[{\"userId\":\"u1\"}]");
        assertFalse(failed.ok());
        // Service info is back, but the topic list answers 500, and the body's error code comes
        // back to the page.
        assertEquals("E500", failed.json().getJSONObject("error").getString("code"));
    }

    @Test
    public void legacyPluginRegistersAndShowsOnlyItsSendersPushes() throws Exception {
        AppHarness.configure("http://127.0.0.1:8080/push/serviceInfo", server.url("/legacy/register"),
                "pushnotification.MPushNotificationDMS", "pushnotification.MPushNotification",
                "<useDMSPushConsole>true", "<useDMSPushConsole>false");
        // A new app is started after the new configuration, which replaces the one from start.
        app = AppHarness.start();

        AppHarness.Result registration = app.exec("Push", "updateRegistration", "[{\"userId\":\"u1\"}]");
        assertTrue(registration.ok());
        JSONObject body = new JSONObject(awaitRequest("/legacy/register", 1).text());
        assertEquals("GCM", body.getString("serviceType"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), body.getString("deviceToken"));
        assertEquals("u1", body.getString("userId"));

        toBackground();
        // The first message comes from a sender other than the app's own and must not be shown.
        deliverMessage("from", "another sender", "AlertTitle", "Not ours");
        deliverMessage("from", app.activity.getString(R.string.gcm_defaultSenderId), "AlertTitle", "Ours", "AlertText", "Hello");
        Notification notification = awaitNotification();
        assertEquals("Ours", notification.extras.getString(Notification.EXTRA_TITLE));
        // A short wait, so a notification for the other sender would have time to appear before
        // the count.
        Thread.sleep(200);
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
