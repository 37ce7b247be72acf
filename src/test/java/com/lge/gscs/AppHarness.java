package com.lge.gscs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;

import com.solvador.api.PluginManager;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MXPWebView;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.configuration.XmlConfiguration;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android starts it, with Robolectric as its host, and calls its plugins as the
 * page's JavaScript does: exec on the web view's plugin manager, then what Cordova sends back for
 * the callback id, read through the bridge the page reads it from.
 */
public final class AppHarness {

    /** A result as the bridge hands it to cordova.callbackFromNative. */
    public static final class Result {
        public final int status;
        public final boolean keepCallback;
        public final Object message;

        Result(int status, boolean keepCallback, Object message) {
            this.status = status;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        public boolean ok() {
            // Cordova sends the status as the ordinal of PluginResult.Status, so OK is matched by
            // ordinal.
            return status == org.apache.cordova.PluginResult.Status.OK.ordinal();
        }

        public JSONObject json() {
            // The cast fails when the payload is not a JSON object.
            return (JSONObject) message;
        }

        @Override
        public String toString() {
            return "status " + status + (keepCallback ? " (kept) " : " ") + message;
        }
    }

    public final ActivityController<? extends MXPBaseActivity> controller;
    public final MXPBaseActivity activity;
    public final MXPWebView webView;
    public final PluginManager pluginManager;
    private final ExposedJsApi bridge;
    private final int secret;
    /**
     * Kept callbacks can bring several results to one id, so each id has a queue, read in arrival
     * order.
     */
    private final Map<String, Deque<Result>> results = new HashMap<>();
    /** The JavaScript the native side has sent the page, in order. */
    public final List<String> javascript = new ArrayList<>();
    private int nextId;

    private AppHarness(ActivityController<? extends MXPBaseActivity> controller) {
        this.controller = controller.setup();
        activity = controller.get();
        webView = activity.getAppView();
        pluginManager = (PluginManager) webView.getCordovaWebView().getPluginManager();
        // "_cordovaNative" is the interface name the page's bridge calls.
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // cordova.js opens the bridge with this prompt once the page has loaded
        JsPromptResult answer = new JsPromptResult(r -> { });
        // The prompt's answer is the bridge secret that every later `retrieveJsMessages` call must
        // pass.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:0", answer);
        secret = Integer.parseInt(answer.getStringResult());
    }

    public static AppHarness start() {
        return new AppHarness(Robolectric.buildActivity(__Template__.class));
    }

    /** Starts another of the app's screens with the intent that opens it. */
    public static AppHarness start(Class<? extends MXPBaseActivity> screen, Intent intent) {
        return new AppHarness(Robolectric.buildActivity(screen, intent));
    }

    /**
     * Makes hybridapp.xml, with each of the replacements made, the app's configuration: written to
     * the files directory, whose copy takes precedence over the asset, and read again as a new
     * process reads it, with the application created again.
     */
    public static void configure(String... replacements) throws Exception {
        String xml;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("hybridapp.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Replacements come in (from, to) pairs and run in order on the text the earlier pairs
        // produced, each replacing every occurrence. An odd count fails on the last element.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hybridapp.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // The configuration singleton is replaced and the properties singleton cleared before
        // `onCreate`, so the application is rebuilt from the new file rather than the values
        // already cached.
        Field instance = ConfigurationProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new XmlConfiguration(RuntimeEnvironment.getApplication()));
        Field properties = MxpBaseProperties.class.getDeclaredField("_instance");
        properties.setAccessible(true);
        properties.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Calls the plugin as the bridge does and returns the first result for the call. */
    public Result exec(String service, String action, String argsJson) throws Exception {
        String callbackId = nextCallbackId(service);
        pluginManager.exec(service, action, callbackId, argsJson);
        return result(callbackId);
    }

    /**
     * Calls the plugin, answers the permission request it makes as the person does on the
     * system's permission screen (a PackageManager.PERMISSION_ value for each permission asked),
     * and returns the first result for the call.
     */
    public Result exec(String service, String action, String argsJson, int permissionAnswer) throws Exception {
        String callbackId = nextCallbackId(service);
        pluginManager.exec(service, action, callbackId, argsJson);
        // The plugin asks for permission during `exec`, so the answer comes after it and the
        // result is read only once answered.
        answerPermissions(permissionAnswer);
        return result(callbackId);
    }

    /** Answers the app's latest permission request and returns the permissions it asked for. */
    public String[] answerPermissions(int answer) {
        Intent request;
        do {
            // Activities started for a result ahead of the permission request are taken off the
            // queue and dropped.
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] answers = new int[names.length];
        Arrays.fill(answers, answer);
        // The shadow application's grants are set to match, so later permission checks agree with
        // the answer given.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(names);
        }
        // The result is delivered in the shape the system's permission screen returns.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
        return names;
    }

    /** The next result for the callback id, waiting up to ten seconds for it. */
    public Result result(String callbackId) throws Exception {
        Result result = poll(callbackId, 10000);
        if (result == null) {
            throw new AssertionError("no result for " + callbackId);
        }
        return result;
    }

    /** The next result for the callback id, or null when none comes within the time given. */
    public Result poll(String callbackId, long millis) throws Exception {
        // Wall-clock wait: each turn runs what is due on the main looper, and the sleep leaves
        // background threads time to post.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            Deque<Result> queue = results.get(callbackId);
            if (queue != null && !queue.isEmpty()) {
                // Each call takes one result off the queue, so repeated calls read later results
                // for the same id.
                return queue.poll();
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Waits up to ten seconds for the page to be sent JavaScript that contains the text. */
    public String awaitJavascript(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            // Every script sent since start is searched, so one sent by an earlier call also
            // matches.
            for (String script : javascript) {
                if (script.contains(text)) {
                    return script;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no script with " + text + " in " + javascript);
    }

    /** A new callback id, for a call whose results are read later with result(...). */
    public String nextCallbackId(String service) {
        // One counter serves every service: two calls give "BToast1", then "Logger2". A new
        // harness starts over at 1.
        return service + (++nextId);
    }

    /** Runs what is due on the main thread and takes what the bridge holds for the page. */
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String messages = bridge.retrieveJsMessages(secret, false);
        if (messages != null) {
            decode(messages);
        }
    }

    /** Reads the bridge's message format: "length message" pairs, where a message is "S|F, keep, status callbackId payload". */
    private void decode(String messages) throws Exception {
        int at = 0;
        // Decoding stops at '*' or at the end of the text; whatever follows is left for later
        // pumps.
        while (at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            // Lengths count Java chars: "13 S01 BToast1 t" is one message of 13 chars, giving
            // status 1, keep false, id "BToast1", payload true.
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // 'J' messages carry JavaScript for the page, not a callback result.
            if (message.charAt(0) == 'J') {
                javascript.add(message.substring(1));
                continue;
            }
            boolean keep = message.charAt(1) == '1';
            int idStart = message.indexOf(' ');
            int payloadStart = message.indexOf(' ', idStart + 1);
            int status = Integer.parseInt(message.substring(2, idStart));
            String callbackId = message.substring(idStart + 1, payloadStart);
            Object payload = payload(message.substring(payloadStart + 1));
            results.computeIfAbsent(callbackId, k -> new ArrayDeque<>()).add(new Result(status, keep, payload));
        }
    }

    private static Object payload(String text) throws Exception {
        // The first char gives the kind and an empty payload is null. Numbers become Double, which
        // is why tests compare against values like 0.0.
        switch (text.isEmpty() ? 'N' : text.charAt(0)) {
            case 't': return Boolean.TRUE;
            case 'f': return Boolean.FALSE;
            case 'N': return null;
            case 'n': return Double.valueOf(text.substring(1));
            case 's': return text.substring(1);
            case '[': return new JSONArray(text);
            case '{': return new JSONObject(text);
            default: return new JSONTokener(text).nextValue();
        }
    }
}
