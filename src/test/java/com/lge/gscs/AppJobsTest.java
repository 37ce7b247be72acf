/*
 * Robolectric tests that drive plugin services through a freshly started AppHarness and check what
 * each one changes on the Android side: window flags, requested orientation, toasts, alert
 * dialogs, started intents and log files. Calls go one of two ways: app.exec returns a Result
 * directly, while pluginManager.exec with an id from nextCallbackId lets app.result read that id
 * again for later events such as a toast's hide or touch. app.pump is called between a call and a
 * check that depends on queued main-looper work. The logger test replaces the harness through
 * restart, so the app field is not fixed for a test's whole run.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Harness for the current test; set in start and replaced by restart, so helpers read it fresh
     * on every call.
     */
    private AppHarness app;

    @Before
    public void start() {
        app = AppHarness.start();
    }

    @Test
    public void layoutAndOrientationChangeTheWindow() throws Exception {
        assertTrue(app.exec("BMXPLayout", "setFullScreen", "[true]").ok());
        // The window flags are read only after pump, so any layout change queued on the main
        // looper has already run.
        app.pump();
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        assertTrue(app.exec("BMXPLayout", "setStatusBarHidden", "[true]").ok());
        app.pump();
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Only the form of the answer is checked, because the mode depends on the host
        // configuration rather than on the call.
        assertTrue(app.exec("BMXPLayout", "getDarkModeStatus", "[]").message.toString().matches("LIGHT|DARK|UNDEFINED"));

        // The string form takes one orientation name; "landscaperight" must map to plain
        // SCREEN_ORIENTATION_LANDSCAPE.
        assertTrue(app.exec("BOrientation", "fixedOrientationString", "[\"landscaperight\"]").ok());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
        // The array form takes a nested JSON array of names; here one name gives portrait.
        assertTrue(app.exec("BOrientation", "fixedOrientationArray", "[[\"portraitup\"]]").ok());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertTrue(app.exec("BOrientation", "autoRotateOrientation", "[]").ok());
        // full sensor, or plain sensor where the host lacks that constant
        assertTrue(app.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                || app.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        assertTrue(app.exec("BOrientation", "followSystemSetting", "[]").ok());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
        // The answer must be one of three words, whatever size the test display has.
        assertTrue(app.exec("BOrientation", "getRotateOrientation", "[]").message.toString().matches("portrait|landscape|square"));
    }

    @Test
    public void toastShowsAndItsHideComesBackOnTheShowCallback() throws Exception {
        // The id is reserved before the call so the same callback can be read several times: once
        // when shown, again on hide, and again on touch.
        String show = app.nextCallbackId("BToast");
        app.pluginManager.exec("BToast", "show", show, "[{\"message\":\"Saved\",\"duration\":\"short\",\"position\":\"bottom\",\"data\":{\"id\":7}}]");
        AppHarness.Result shown = app.result(show);
        // keepCallback stays true so the show callback can still deliver the later hide event.
        assertTrue(shown.keepCallback);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        View unstyled = ShadowToast.getLatestToast().getView();
        // Even without styling, the toast view has a background and padding of 50 on the left and
        // 30 on top.
        assertTrue(unstyled.getBackground() != null && unstyled.getPaddingLeft() == 50 && unstyled.getPaddingTop() == 30);

        // Moving the main-looper clock 3 seconds ahead lets a short toast expire. The hide event
        // then arrives on the same callback, carrying back the caller's data object {"id":7}.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHarness.Result hidden = app.result(show);
        assertEquals("hide", hidden.json().getString("event"));
        assertEquals(7, hidden.json().getJSONObject("data").getInt("id"));
        assertTrue(hidden.keepCallback);

        // An empty message is still accepted as a successful call.
        assertTrue(app.exec("BToast", "show", "[{\"message\":\"\",\"duration\":\"short\",\"position\":\"top\"}]").ok());

        String styled = app.nextCallbackId("BToast");
        // Styling sets the background colour, the text colour and a text size of 18, which is read
        // as sp.
        app.pluginManager.exec("BToast", "show", styled, "[{\"message\":\"Paid\",\"duration\":\"long\",\"position\":\"bottom\","
                + "\"styling\":{\"backgroundColor\":\"#004488\",\"textColor\":\"#ffee00\",\"textSize\":18}}]");
        assertTrue(app.result(styled).ok());
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(Color.parseColor("#004488"), ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#ffee00"), view.getCurrentTextColor());
        // 18 sp is turned into pixels with the view's own display metrics, within a tolerance of
        // 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, view.getResources().getDisplayMetrics()), view.getTextSize(), 0.01);
        // Styling keeps the same padding as the unstyled toast: 50 at the side and 30 at the
        // bottom.
        assertEquals(50, view.getPaddingLeft());
        assertEquals(30, view.getPaddingBottom());
        // the system shows the toast in a window of its own; a press on it reaches the page
        app.activity.getWindowManager().addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT));
        // Pump so the added toast window is laid out and has a height before the touch is placed.
        app.pump();
        View root = ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The press lands at the horizontal centre, half a toast height above a point 20 pixels
        // from the bottom of the page root. It goes to the page root, not the toast view, and must
        // come back as a "touch" event on the styled toast's callback.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() - 20 - view.getHeight() / 2f, 0));
        assertEquals("touch", app.result(styled).json().getString("event"));
    }

    /**
     * Fills callbackId[0] with a newly reserved id so the caller can read the dialog's answer. It
     * then runs the Notification action and pumps so the dialog shows, and returns the latest
     * AlertDialog.
     */
    private AlertDialog dialog(String action, String args, String[] callbackId) throws Exception {
        callbackId[0] = app.nextCallbackId("Notification");
        app.pluginManager.exec("Notification", action, callbackId[0], args);
        app.pump();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alertAndConfirmAnswerWithTheButtonPressed() throws Exception {
        String[] id = new String[1];
        // The string "null" for title and buttons gives the default title "Alert"; pressing the
        // positive button answers 0.0.
        AlertDialog alert = dialog("alert", "[\"Saved\",\"null\",\"null\"]", id);
        assertTrue(alert.isShowing());
        assertEquals("Alert", shadowOf(alert).getTitle().toString());
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0.0, app.result(id[0]).message);

        // Three labels are passed; the third, "Later", appears on the negative button. The answer
        // is a double, 2.0 for the neutral press.
        AlertDialog confirm = dialog("confirm", "[\"Delete the note?\",\"Notes\",[\"Delete\",\"Keep\",\"Later\"]]", id);
        assertEquals("Later", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(2.0, app.result(id[0]).message);

        // Cancelling without pressing any button still answers, with 0.0, after a pump.
        dialog("confirm", "[\"Leave?\",\"null\",\"null\"]", id).cancel();
        app.pump();
        assertEquals(0.0, app.result(id[0]).message);
    }

    @Test
    public void appIntentOpensAKnownSchemeAndRefusesAnUnknownOne() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("maps://")).addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.Main";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(view, maps);

        assertEquals(Boolean.TRUE, app.exec("BAppIntent", "query", "[\"maps\"]").message);
        // "data" is a JSON string whose keys become string extras (q=Seoul). "extra" names Intent
        // flags to set, so the started intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue(app.exec("BAppIntent", "start", "[{\"scheme\":\"maps\",\"data\":\"{\\\"q\\\":\\\"Seoul\\\"}\",\"extra\":[\"FLAG_ACTIVITY_NEW_TASK\"]}]").ok());
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("maps://", started.getDataString());
        assertEquals("Seoul", started.getStringExtra("q"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals(Boolean.FALSE, app.exec("BAppIntent", "query", "[\"nowhere\"]").message);
        // With no resolvable activity, start fails with a message that names the scheme.
        AppHarness.Result refused = app.exec("BAppIntent", "start", "[{\"scheme\":\"nowhere\"}]");
        assertFalse(refused.ok());
        assertEquals("No app opens nowhere.", refused.message);
    }

    @Test
    public void engineVersionAnswersAndAServiceAddedAtRunTimeAnswers() throws Exception {
        // For argument "2.0" the message is an empty string, and the check is an exact match.
        assertEquals("", app.exec("EngineVersion", "getVersion", "[\"2.0\"]").message);

        // addService registers the new service name "Version2" for the given class name. The same
        // action then answers under that name.
        app.pluginManager.exec("AppExposure", "addService", app.nextCallbackId("AppExposure"), "[\"Version2\",\"com.solvador.command.EngineVersion\"]");
        assertTrue(app.exec("Version2", "getVersion", "[\"2.0\"]").ok());
    }

    /**
     * Sends one Logger action. The message is placed inside JSON quotes without escaping, so it
     * must not contain quote or backslash characters.
     */
    private void log(String action, String message) {
        app.pluginManager.exec("Logger", action, app.nextCallbackId("Logger"), "[\"" + message + "\"]");
    }

    /** Ends the app as Android ends it, which closes its log file, then starts it again a second later. */
    private void restart() throws Exception {
        Thread.sleep(300);
        // Runs the lifecycle in Android's order (pause, then stop, then destroy) so the log file
        // is closed the way a real shutdown closes it.
        app.controller.pause().stop().destroy();
        Thread.sleep(1000);
        app = AppHarness.start();
    }

    @Test
    public void loggerWritesItsLevelsReadsAndRemovesItsFiles() throws Exception {
        restart();
        // The debug line is logged but must not appear in the file (see the check below); the INFO
        // line must.
        log("logDebug", "cache detail");
        log("logINFO", "order 12 sent");

        // The logger's one consumer thread writes lines in order, so the files are read until they hold the last.
        String name = null;
        String content = "";
        // Polls up to 50 times, 100 ms apart (about 5 seconds). Each pass lists every log file and
        // reads them in turn, stopping at the first one that holds the INFO line.
        for (int tries = 0; tries < 50 && name == null; tries++) {
            Thread.sleep(100);
            JSONArray entries = (JSONArray) app.exec("Logger", "readEntries", "[]").message;
            for (int i = 0; i < entries.length() && name == null; i++) {
                AppHarness.Result read = app.exec("Logger", "readLogFile", "[\"" + entries.getString(i) + "\"]");
                if (read.ok() && read.message.toString().contains("order 12 sent")) {
                    name = entries.getString(i);
                    content = read.message.toString();
                }
            }
        }
        // Written lines carry their level in angle brackets before the message.
        assertTrue(content.contains("<INFO> order 12 sent"));
        assertFalse(content.contains("cache detail"));

        assertTrue(app.exec("Logger", "startLog", "[]").ok());
        log("logWarn", "stock low");
        // One second gives the logger's consumer thread time to write the warning before endLog
        // reads it back.
        Thread.sleep(1000);
        // endLog answers with text that includes what was logged after startLog.
        assertTrue(app.exec("Logger", "endLog", "[]").message.toString().contains("stock low"));

        // Removing the file found above makes a later read of the same name fail.
        assertTrue(app.exec("Logger", "removeLogFile", "[\"" + name + "\"]").ok());
        assertFalse(app.exec("Logger", "readLogFile", "[\"" + name + "\"]").ok());
    }
}
