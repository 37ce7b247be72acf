/*
 * Tests of app start-up and configuration: the start page and the registered plugin services, the
 * load-error alert, the back-key chain, the engine-script prompt, a disabled module, and a
 * configuration without plugins. Each test builds its own AppHarness. The @After step rewrites the
 * configuration back to its default, because one test changes it before starting the app.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.configuration.XmlConfiguration;
import com.solvador.nativeapi.keycode.MXPKeyPlugin;

import org.apache.cordova.PluginEntry;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void restoreConfiguration() throws Exception {
        // configure with no arguments runs after every test, so a configuration changed by one
        // test does not reach the next start.
        AppHarness.configure();
    }

    @Test
    public void startLoadsTheStartPageWithThePluginServices() {
        AppHarness app = AppHarness.start();

        // The start page is loaded from the bundled assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView).getLastLoadedUrl());
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : app.pluginManager.getPluginEntries()) {
            services.add(entry.service);
        }
        // Six service names are spot-checked, and the total must be exactly 38 entries, so adding
        // or removing a plugin changes this count.
        assertTrue(services.containsAll(List.of("BHttpManager", "Crypto", "Logger", "BWebDialog", "File", "Push")));
        assertEquals(38, services.size());
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorAlert() {
        AppHarness app = AppHarness.start();

        // The WebViewClient error callback is invoked directly with error code -2 and a
        // name-not-resolved description. idle then runs the posted work that shows the alert.
        shadowOf(app.webView).getWebViewClient()
                .onReceivedError(app.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://unknown.invalid/");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals("The page could not be loaded.", shadowOf(alert).getMessage().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBackKeyPassesThroughMXPKeyPluginToTheWebView() throws Exception {
        AppHarness app = AppHarness.start();
        // Reads the native plugin handler's private mKeyPlugins Vector by reflection. The chain
        // must start with an MXPKeyPlugin.
        Field keyPlugins = MXPApplication.getNativePluginHandler(app.activity).getClass().getDeclaredField("mKeyPlugins");
        keyPlugins.setAccessible(true);
        Vector<Object> chain = (Vector<Object>) keyPlugins.get(MXPApplication.getNativePluginHandler(app.activity));
        assertEquals(MXPKeyPlugin.class, chain.get(0).getClass());
        List<Integer> seen = new ArrayList<>();
        // Appends a plugin that records each key code and returns true. Both the down and the up
        // event of the back key must reach it.
        chain.add(new MXPKeyPlugin() {
            @Override
            public boolean dispatchKeyEvent(MXPBaseActivity activity, KeyEvent event) {
                seen.add(event.getKeyCode());
                return true;
            }
        });
        // Without setCanGoBack(true) the web view has no history, so a back key could not lead to
        // goBack.
        shadowOf(app.webView).setCanGoBack(true);

        app.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK), seen);
        // One key press (down plus up) must lead to exactly one goBack on the web view.
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
    }

    @Test
    public void theEngineScriptPromptIsAnsweredWithMxpMtd() throws Exception {
        AppHarness app = AppHarness.start();
        // The confirm receiver does nothing. getStringResult later returns the text the prompt
        // handler confirmed.
        JsPromptResult answer = new JsPromptResult(r -> { });

        // A prompt whose text is this expression must be answered with the whole mxp.mtd asset,
        // decoded as UTF-8 and compared exactly.
        shadowOf(app.webView).getWebChromeClient().onJsPrompt(app.webView, app.webView.getUrl(), "",
                "window.MXPAndroidLoadModule.getEngineJavaScript()", answer);

        try (InputStream in = app.activity.getAssets().open("mxp.mtd")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), answer.getStringResult());
        }
    }

    @Test
    public void aServiceWhoseModuleIsDisabledIsRefused() throws Exception {
        // configure gets appCommunication's module entry with enable true and then with enable
        // false, before the app starts.
        AppHarness.configure("<module><name>appCommunication</name><enable>true</enable></module>",
                "<module><name>appCommunication</name><enable>false</enable></module>");
        AppHarness app = AppHarness.start();
        String callbackId = app.nextCallbackId("BAppComm");

        app.pluginManager.exec("BAppComm", "get", callbackId, "[\"com.lge.gscs\",\"key\"]");

        // A refused service leaves the callback unanswered; poll returns null after waiting 500
        // ms.
        assertNull(app.poll(callbackId, 500));
    }

    @Test
    public void aConfigurationWithoutPluginsHasNoEventHandlers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String xml;
        try (InputStream in = context.getAssets().open("hybridapp.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File file = new File(context.getFilesDir(), "hybridapp.xml");
        // Writes a copy of the asset config to the files directory with every "plugins>" renamed
        // "unusedPlugins>". This renames both the opening and the closing tag. The test relies on
        // XmlConfiguration reading this copy.
        Files.write(file.toPath(), xml.replace("plugins>", "unusedPlugins>").getBytes(StandardCharsets.UTF_8));

        // With no plugins element, the lookup for "log" returns null rather than an empty result.
        assertNull(new XmlConfiguration(context).getEventHandlers("log"));
    }
}
