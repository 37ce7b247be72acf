package com.lge.gscs;

import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app under Robolectric, its host, from the
 * manifest (MXPApplication, then the launcher activity through onCreate, onStart and onResume)
 * and prints the page the web view loads and the plugin services registered.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHarness app = AppHarness.start();
        // Robolectric's web view renders nothing; its shadow records the last URL passed to
        // loadUrl, which is printed here, or null if none was.
        System.out.println("Start page: " + shadowOf(app.webView).getLastLoadedUrl());
        for (PluginEntry entry : app.pluginManager.getPluginEntries()) {
            System.out.println("Service: " + entry.service + " = " + entry.pluginClass);
        }
    }
}
