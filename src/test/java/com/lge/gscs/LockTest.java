/*
 * Drives LockPlugin and its two screens, PasscodeManager for setting a passcode and LockManager
 * for unlocking, under Robolectric. Robolectric only records the screens the plugin starts, so
 * screen builds the recorded screen and finish returns its result code to the app, as Android
 * would. Typing goes straight into the screen's passcode field, and the screen's message text
 * shows how it took the entry. Static state lives across tests in one JVM, so start resets the
 * locked flag and the timer singleton, and stopTheTimer cancels any timer that is still pending.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solvador.command.lock.LockAppPlugin;
import com.solvador.command.lock.LockManager;
import com.solvador.command.lock.LockTimeoutManager;
import com.solvador.command.lock.PasscodeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private AppHarness app;

    @Before
    public void start() throws Exception {
        // a new process: no lock showing and no timer manager of an earlier activity
        LockAppPlugin.setLocked(false);
        // The singleton is held in a private static field named instance; setting it to null
        // through reflection makes the next getInstance build a new one for this test's activity.
        Field timeouts = LockTimeoutManager.class.getDeclaredField("instance");
        timeouts.setAccessible(true);
        timeouts.set(null, null);
        app = AppHarness.start();
    }

    @After
    public void stopTheTimer() {
        // A pending timeout would otherwise fire during a later test and start a lock screen
        // there.
        LockTimeoutManager.getInstance(app.activity).cancelTimer();
    }

    /**
     * The intent of the screen that screen last opened, which finish needs in order to match the
     * result to its request.
     */
    private Intent started;

    /** Opens the screen the plugin asked for, as Android would start it. */
    private <T extends Activity> T screen(Class<T> type) {
        // Takes the next startActivityForResult that Robolectric recorded and checks that it is
        // for the expected screen.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        started = request.intent;
        // setup runs create, start and resume, so the screen's views exist before any typing.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** Hands the finished screen's result back to the app, as Android does. */
    private void finish(Activity screen) {
        // The screen must already have finished itself, so a screen still waiting for input fails
        // here.
        assertTrue(screen.isFinishing());
        // Only the result code is passed back, with no data intent.
        shadowOf(app.activity).receiveResult(started, shadowOf(screen).getResultCode(), null);
    }

    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(screen.getResources().getIdentifier("lock_pwd", "id", screen.getPackageName()))).setText(text);
    }

    private static String message(Activity screen) {
        return ((TextView) screen.findViewById(screen.getResources().getIdentifier("mxp_lock_message", "id", screen.getPackageName())))
                .getText().toString();
    }

    /**
     * Sets the passcode from a clean state: the same code is entered twice, as entry and then
     * confirmation, and the call must succeed.
     */
    private void setPasscode(String passcode, int timeout) throws Exception {
        String callbackId = app.nextCallbackId("LockPlugin");
        app.pluginManager.exec("LockPlugin", "setPasscode", callbackId,
                "[{\"type\":0,\"timeout\":" + timeout + ",\"retry\":3,\"passcodeLength\":4}]");
        PasscodeManager setup = screen(PasscodeManager.class);
        type(setup, passcode);
        type(setup, passcode);
        finish(setup);
        assertTrue(app.result(callbackId).ok());
    }

    @Test
    public void aPasscodeIsSetUsedAndUnlocksTheLockScreen() throws Exception {
        // Status comes back as a number in message: 0.0 with no passcode in use, 1.0 once one is
        // in use.
        assertEquals(0.0, app.exec("LockPlugin", "getStatus", "[]").message);
        setPasscode("2580", 30);
        assertTrue(app.exec("LockPlugin", "usePasscode", "[true]").ok());
        assertEquals(1.0, app.exec("LockPlugin", "getStatus", "[]").message);
        assertEquals(30, app.exec("LockPlugin", "getOptions", "[]").json().getInt("timeout"));
        // The stored preference must not contain the passcode as typed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.activity).getString("mxp_lock_passcode", "").contains("2580"));

        String callbackId = app.nextCallbackId("LockPlugin");
        app.pluginManager.exec("LockPlugin", "showLockScreen", callbackId, "[]");
        LockManager lock = screen(LockManager.class);
        type(lock, "1111");
        // A wrong entry leaves the lock screen open with this message, so the right code can still
        // be typed.
        assertEquals("The passcode is incorrect. Try again.", message(lock));
        type(lock, "2580");
        finish(lock);

        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(app.result(callbackId).ok());
    }

    @Test
    public void passcodeRulesFollowTheLockType() throws Exception {
        app.pluginManager.exec("LockPlugin", "setPasscode", "p1", "[{\"type\":0,\"passcodeLength\":4}]");
        PasscodeManager numeric = screen(PasscodeManager.class);
        type(numeric, "12a");
        // "12a" has fewer than the 4 required characters, so it is not judged yet and the prompt
        // stays.
        assertEquals("Enter a new passcode.", message(numeric));
        type(numeric, "abcd");
        assertEquals("The passcode must be numeric.", message(numeric));
        type(numeric, "1234");
        type(numeric, "4321");
        // Two different valid entries do not match, so the screen asks for a new passcode.
        assertEquals("The passcodes did not match. Enter a new passcode.", message(numeric));

        app.pluginManager.exec("LockPlugin", "setPasscode", "p2", "[{\"type\":1,\"passcodeLength\":4}]");
        PasscodeManager alphanumeric = screen(PasscodeManager.class);
        type(alphanumeric, "1234");
        // Lock type 1 rejects a passcode made only of digits.
        assertEquals("The passcode must contain letters.", message(alphanumeric));
    }

    @Test
    public void usePasscodeWithoutAPasscodeIsRefused() throws Exception {
        AppHarness.Result refused = app.exec("LockPlugin", "usePasscode", "[true]");
        AppHarness.Result notLocked = app.exec("LockPlugin", "showLockScreen", "[]");

        // usePasscode with no passcode set gives code 300, and showLockScreen in that state gives
        // code 100.
        assertEquals(300, refused.json().getInt("code"));
        assertEquals(100, notLocked.json().getInt("code"));
    }

    @Test
    public void theAppLocksAgainAtStartAndAfterTheTimeout() throws Exception {
        setPasscode("2580", 30);
        app.exec("LockPlugin", "usePasscode", "[true]");
        // Only the in-memory flag is cleared; the passcode and its use are stored, as a new
        // process would find them.
        LockAppPlugin.setLocked(false);

        ActivityController<__Template__> restarted = Robolectric.buildActivity(__Template__.class).setup();
        Intent lockAtStart = shadowOf(restarted.get()).getNextStartedActivityForResult().intent;
        assertEquals(LockManager.class.getName(), lockAtStart.getComponent().getClassName());

        shadowOf(restarted.get()).receiveResult(lockAtStart, Activity.RESULT_OK, null);
        restarted.pause().stop();
        // A pause time of 0 makes the pause look older than the 30 timeout, so resuming must bring
        // the lock screen back.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putLong("mxp_lock_pausetime", 0).commit();
        restarted.restart().start().resume();
        assertEquals(LockManager.class.getName(),
                shadowOf(restarted.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theTimerLocksTheAppOnceTheTimeoutHasPassed() throws Exception {
        // A timeout of 1, which the 1500 ms wait below outlasts.
        setPasscode("2580", 1);
        app.exec("LockPlugin", "usePasscode", "[true]");

        Thread.sleep(1500);
        // Runs the main-thread work that the timer posted, which is what starts the lock screen.
        app.pump();
        Intent lock = shadowOf(app.activity).getNextStartedActivityForResult().intent;

        assertEquals(LockManager.class.getName(), lock.getComponent().getClassName());
        assertTrue(LockAppPlugin.isLocked);
    }
}
