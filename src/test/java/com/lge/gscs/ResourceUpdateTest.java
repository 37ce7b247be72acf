/*
 * Drives the resource update plugin against an in-process HTTP server that serves a patch list and
 * an encrypted zip patch. Setup clears the static preference singleton and registers free space.
 * It builds the patch with the app's own crypter, then configures the app with the local list URL
 * before starting it. Tests change the patch and listStatus fields between calls, and the server
 * handler reads them afresh on every request. Teardown closes the server and resets the harness
 * configuration, which persists across tests in the process.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;

import com.solvador.util.PrefManager;
import com.solvador.util.crypto.AesCipher;
import com.solvador.util.crypto.FileCrypter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {

    private LocalServer server;
    private AppHarness app;
    /**
     * Volatile because the test thread writes it while the server's request handler reads it.
     */
    private volatile byte[] patch;
    /**
     * The HTTP status of the list reply, which is 200 unless a test changes it.
     */
    private volatile int listStatus = 200;

    /** A patch as the patch server holds it: a zip of web files, encrypted with the app's own file crypter. */
    private static byte[] encryptedPatch(String name, String content) throws Exception {
        // The zip is built in memory with one entry. try-with-resources closes it before its bytes
        // are taken, so the archive is complete.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // The FileCrypter with AesCipher is the same pair the app uses, so the app can decrypt
        // what is served.
        new FileCrypter(new AesCipher()).encryptStream(new ByteArrayInputStream(zip.toByteArray()), encrypted);
        return encrypted.toByteArray();
    }

    /**
     * The list holds one patch, version 2, whose URL points back at this server. Counts and
     * versions are strings, and the same object is passed as executePatch's argument.
     */
    private JSONObject patchList() throws Exception {
        return new JSONObject().put("patchCount", "1").put("appVersion", "1.1.14").put("patchInformation",
                new JSONArray().put(new JSONObject().put("patchVersion", "2").put("patchName", "Notice page").put("patchUrl", server.url("/patch/2.zip"))));
    }

    @Before
    public void start() throws Exception {
        Field prefs = PrefManager.class.getDeclaredField("instance"); // kept per process; a new test is a new one
        prefs.setAccessible(true);
        prefs.set(null, null);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000); // a device with free space
        patch = encryptedPatch("notice.html", "<p>patched</p>");
        // Any path other than the list is answered with the current patch bytes.
        server = new LocalServer(request -> {
            if (request.path.startsWith("/patch/list")) {
                // The list is nested as body.appPatch, the path the first test reads back.
                return LocalServer.Reply.of(listStatus, new JSONObject().put("body", new JSONObject().put("appPatch", patchList())).toString(),
                        "Content-Type", "application/json");
            }
            Thread.sleep(300); // a patch takes a moment to come, as over a network
            return LocalServer.Reply.of(200, patch, "Content-Type", "application/zip");
        });
        // Points the resourceUpdate entry at the local list URL, with executeOn set to false.
        AppHarness.configure("<report>", "<resourceUpdate><name>resourceUpdate</name><executeOn>false</executeOn><serverUrl>"
                + server.url("/patch/list") + "</serverUrl></resourceUpdate><report>");
        app = AppHarness.start();
    }

    @After
    public void stop() throws Exception {
        server.close();
        AppHarness.configure(); // the configuration is kept for the process
    }

    @Test
    public void patchIsListedDownloadedAndUnpackedWhereTheStartPageLoadsFrom() throws Exception {
        File webRoot = new File(app.activity.getFilesDir(), "www");
        // Before any patch, the web root already holds index.html and the start page loads from
        // that folder.
        assertTrue(new File(webRoot, "index.html").exists());
        assertTrue(app.webView.getUrl(), app.webView.getUrl().startsWith("file://" + webRoot.getPath()));

        JSONObject list = app.exec("ResourceUpdate", "retrievePatchList", "[{}]").json();
        assertEquals("1", list.getJSONObject("body").getJSONObject("appPatch").getString("patchCount"));

        // The arguments are the JavaScript callback name followed by the patch list.
        AppHarness.Result done = app.exec("ResourceUpdate", "executePatch", "[\"onPatch\"," + patchList() + "]");
        assertTrue(done.toString(), done.ok());
        assertEquals("<p>patched</p>", new String(Files.readAllBytes(new File(webRoot, "notice.html").toPath()), StandardCharsets.UTF_8));
        // Progress reaches the page as calls to onPatch carrying an extract status. The page's
        // patch version then becomes 2, matching the list.
        assertTrue(app.awaitJavascript("\"status\":\"extract\"").startsWith("javascript:onPatch("));
        app.awaitJavascript("device.patchVersion = 2");
    }

    @Test
    public void autoPatchAsksThenUpdatesThroughItsDialogs() throws Exception {
        // The callback id is taken before the call so its result can be awaited after the
        // confirmation dialog is answered.
        String id = app.nextCallbackId("ResourceUpdate");
        app.pluginManager.exec("ResourceUpdate", "executeAutoPatch", id, "[]");
        AlertDialog confirm = awaitDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppHarness.Result done = app.result(id);
        assertTrue(done.toString(), done.ok());
        assertTrue(new File(new File(app.activity.getFilesDir(), "www"), "notice.html").exists());
    }

    @Test
    public void patchErrorsAnswerTheirCodes() throws Exception {
        // Three failures in turn: a 500 list reply gives code 100, bytes that are not an encrypted
        // patch give 301, and a device with no free space gives 203.
        listStatus = 500;
        assertEquals(100, app.exec("ResourceUpdate", "retrievePatchList", "[{}]").json().getInt("code"));

        patch = "not an encrypted patch".getBytes(StandardCharsets.UTF_8);
        assertEquals(301, app.exec("ResourceUpdate", "executePatch", "[\"onPatch\"," + patchList() + "]").json().getInt("code"));

        // Zero free and zero available blocks, so the space check refuses and nothing is
        // extracted.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0); // a full device
        patch = encryptedPatch("notice.html", "<p>patched</p>");
        assertEquals(203, app.exec("ResourceUpdate", "executePatch", "[\"onPatch\"," + patchList() + "]").json().getInt("code"));
        assertFalse(new File(new File(app.activity.getFilesDir(), "www"), "notice.html").exists());
    }

    /**
     * Pumps the app every 20 ms for up to 10 s until the latest alert dialog is showing. If none
     * shows, it throws AssertionError.
     */
    private AlertDialog awaitDialog() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            app.pump();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }
}
