/*
 * Runs the BHttpManager, BOkHttpManager and BAppUpdate plugins against a LocalServer that is
 * started before each test and closed after it. The server's handler routes by path: /json echoes
 * the method and body as JSON with a cookie, /file answers fixed text, /slow waits three seconds,
 * /missing answers 404, and anything else answers "ok". server.requests records what arrived,
 * which the tests read to check the headers, bodies and request counts. The plugin arguments are
 * two JavaScript callback names followed by the options object that options() builds.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solvador.command.MxpBaseProperties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    private LocalServer server;
    private AppHarness app;

    @Before
    public void startServer() throws Exception {
        // The sid=abc cookie set by /json is what the session test reads back.
        server = new LocalServer(request -> {
            switch (request.path) {
                case "/json":
                    return LocalServer.Reply.of(200, new JSONObject().put("method", request.method).put("body", request.text()).toString(),
                            "Content-Type", "application/json", "Set-Cookie", "sid=abc");
                case "/file":
                    return LocalServer.Reply.of(200, "file content");
                case "/slow":
                    // /slow holds its answer for 3 s so a cancel can reach the request while it is
                    // still open.
                    Thread.sleep(3000);
                    return LocalServer.Reply.of(200, "late");
                case "/missing":
                    return LocalServer.Reply.of(404, "");
                default:
                    return LocalServer.Reply.of(200, "ok");
            }
        });
        app = AppHarness.start();
    }

    @After
    public void stopServer() {
        // bAppUpdateUnreachableServerAnswersTheErrorCode closes the server earlier to make its URL
        // unreachable.
        server.close();
    }

    /**
     * reqUniqueId is always r1, and more must start with a comma. For example, options("/file",
     * ",\"reqMethod\":\"GET\"") gives
     * {"reqUniqueId":"r1","reqUrl":"<server>/file","reqMethod":"GET"}.
     */
    private String options(String path, String more) {
        return "{\"reqUniqueId\":\"r1\",\"reqUrl\":\"" + server.url(path) + "\"" + more + "}";
    }

    @Test
    public void bHttpManagerGetsAndPostsWithHeadersAndBody() throws Exception {
        // The two leading names are the receive and send progress callbacks, empty here. request
        // answers the echo as a JSON body; requestAsynchronous nests it under response.
        AppHarness.Result get = app.exec("BHttpManager", "request",
                "[\"\",\"\"," + options("/json", ",\"reqMethod\":\"GET\",\"reqHeaderValues\":{\"X-Test\":\"one\"}") + "]");
        AppHarness.Result post = app.exec("BHttpManager", "requestAsynchronous",
                "[\"\",\"\"," + options("/json", ",\"reqMethod\":\"POST\",\"bodyData\":\"hello\"") + "]");

        assertTrue(get.ok());
        assertEquals(200, get.json().getInt("status"));
        assertEquals("GET", get.json().getJSONObject("body").getString("method"));
        // server.requests keeps arrival order, so index 0 is the GET that carried X-Test.
        assertEquals("one", server.requests.get(0).headers.get("X-Test"));
        assertTrue(post.ok());
        assertEquals("hello", post.json().getJSONObject("response").getString("body"));
    }

    @Test
    public void bHttpManagerRequestSynchronousAnswersWithTheResponse() throws Exception {
        // requestSynchronous answers the echoed body at top level, and a count of one shows it was
        // sent once.
        AppHarness.Result result = app.exec("BHttpManager", "requestSynchronous",
                "[\"\",\"\"," + options("/json", ",\"reqMethod\":\"POST\",\"bodyData\":\"sync\"") + "]");

        assertTrue(result.ok());
        assertEquals("sync", result.json().getString("body"));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void bHttpManagerDownloadsToAFileAndReportsProgress() throws Exception {
        String dir = app.activity.getFilesDir().getPath();
        // The answer's body is the saved file's path, and onRecv gets 12,12 because "file content"
        // is 12 bytes.
        AppHarness.Result result = app.exec("BHttpManager", "request", "[\"onRecv\",\"onSend\","
                + options("/file", ",\"reqMethod\":\"GET\",\"downLoadFilePath\":\"" + dir + "\",\"downLoadFileName\":\"d.txt\"") + "]");

        assertTrue(result.ok());
        assertEquals(dir + "/d.txt", result.json().getString("body"));
        assertEquals("file content", new String(Files.readAllBytes(new File(dir, "d.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(app.awaitJavascript("onRecv(12,12)").length() > 0);
    }

    @Test
    public void bHttpManagerUploadsMultipartWithProgress() throws Exception {
        File dir = app.activity.getFilesDir();
        Files.write(new File(dir, "up.txt").toPath(), "upload me".getBytes(StandardCharsets.UTF_8));
        // upLoadFiles sends dir/up.txt as a file part, and upLoadValues adds note=n1 as a field of
        // the same multipart body.
        AppHarness.Result result = app.exec("BHttpManager", "request", "[\"onRecv\",\"onSend\"," + options("/upload",
                ",\"reqMethod\":\"POST\",\"upLoadFiles\":[{\"path\":\"" + dir.getPath() + "\",\"name\":\"up.txt\",\"mimeType\":\"text/plain\"}],"
                        + "\"upLoadValues\":{\"note\":\"n1\"}") + "]");

        assertTrue(result.ok());
        String body = server.requests.get(0).text();
        assertTrue(server.requests.get(0).headers.get("Content-Type").startsWith("multipart/form-data; boundary=-------MxpFormBoundary"));
        assertTrue(body.contains("filename=\"up.txt\"") && body.contains("upload me") && body.contains("n1"));
        assertTrue(app.awaitJavascript("onSend(").length() > 0);
    }

    @Test
    public void bHttpManagerSessionsAreAddedReadAndDeleted() throws Exception {
        String url = server.url("/");
        // This request stores the sid=abc cookie for the server URL. addSession then adds
        // user=kim, and getSession answers cookie names mapped to values.
        app.exec("BHttpManager", "request", "[\"\",\"\"," + options("/json", "") + "]");
        assertTrue(app.exec("BHttpManager", "addSession", "[\"" + url + "\",{\"k\":\"user=kim\"}]").ok());

        JSONObject sessions = app.exec("BHttpManager", "getSession", "[\"" + url + "\"]").json();
        assertTrue(app.exec("BHttpManager", "deleteSession", "[\"" + url + "\"]").ok());
        JSONObject afterDelete = app.exec("BHttpManager", "getSession", "[\"" + url + "\"]").json();

        assertEquals("abc", sessions.getString("sid"));
        assertEquals("kim", sessions.getString("user"));
        assertFalse(afterDelete.has("user"));
    }

    @Test
    public void bHttpManagerErrorPaths() throws Exception {
        String cancelId = app.nextCallbackId("BHttpManager");
        // The /slow request runs under r1. Cancelling an unknown id answers "ERROR", and
        // cancelling r1 under callback c1, whose own answer is not read, fails the request with a
        // responseCode.
        app.pluginManager.exec("BHttpManager", "request", cancelId, "[\"\",\"\"," + options("/slow", ",\"reqMethod\":\"GET\"") + "]");
        AppHarness.Result cancel = app.exec("BHttpManager", "requestCommCancel", "[{\"reqUniqueId\":\"unknown\"}]");
        app.pluginManager.exec("BHttpManager", "requestCommCancel", "c1", "[" + options("/slow", "") + "]");
        AppHarness.Result cancelled = app.result(cancelId);
        // Port 1 on loopback answers responseCode 4, a missing upload file answers 1, and a 404
        // answers the status itself as 404.0.
        AppHarness.Result unreachable = app.exec("BHttpManager", "request",
                "[\"\",\"\",{\"reqUrl\":\"http://127.0.0.1:1/\",\"reqMethod\":\"GET\"}]");
        AppHarness.Result missingFile = app.exec("BHttpManager", "request", "[\"\",\"\"," + options("/upload",
                ",\"reqMethod\":\"POST\",\"upLoadFiles\":[{\"path\":\"" + app.activity.getFilesDir() + "\",\"name\":\"none.txt\"}]") + "]");
        AppHarness.Result notFound = app.exec("BHttpManager", "request", "[\"\",\"\"," + options("/missing", ",\"reqMethod\":\"GET\"") + "]");

        assertEquals("ERROR", cancel.message);
        assertFalse(cancelled.ok());
        assertTrue(cancelled.json().has("responseCode"));
        assertEquals(4, unreachable.json().getInt("responseCode"));
        assertEquals(1, missingFile.json().getInt("responseCode"));
        assertEquals(404.0, notFound.message);
    }

    @Test
    public void bOkHttpManagerAnswersEachRequestForm() throws Exception {
        // BOkHttpManager's request answers the body as a string, so its echo is matched as text;
        // all three forms reach the server.
        AppHarness.Result request = app.exec("BOkHttpManager", "request",
                "[\"\",\"\"," + options("/json", ",\"reqMethod\":\"POST\",\"bodyData\":\"a\"") + "]");
        AppHarness.Result async = app.exec("BOkHttpManager", "requestAsynchronous",
                "[\"\",\"\"," + options("/json", ",\"reqMethod\":\"POST\",\"bodyData\":\"b\"") + "]");
        AppHarness.Result sync = app.exec("BOkHttpManager", "requestSynchronous",
                "[\"\",\"\"," + options("/json", ",\"reqMethod\":\"POST\",\"bodyData\":\"c\"") + "]");

        assertEquals(200, request.json().getInt("status"));
        assertTrue(request.json().getString("body").contains("\"body\":\"a\""));
        assertEquals("b", async.json().getJSONObject("response").getString("body"));
        assertEquals("c", sync.json().getString("body"));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void bOkHttpManagerAsksForStorageAndReplaysTheDownload() throws Exception {
        String dir = app.activity.getFilesDir().getPath();
        String args = "[\"\",\"\"," + options("/file", ",\"reqMethod\":\"GET\",\"downLoadFilePath\":\"" + dir + "\",\"downLoadFileName\":\"ok.txt\"") + "]";

        String callbackId = app.nextCallbackId("BOkHttpManager");
        // The download asks for WRITE_EXTERNAL_STORAGE first. Once the grant is set on the shadow
        // and delivered with request code 119917, the answer comes on the original callback id.
        app.pluginManager.exec("BOkHttpManager", "request", callbackId, args);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.activity.onRequestPermissionsResult(119917, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        AppHarness.Result downloaded = app.result(callbackId);
        assertTrue(downloaded.ok());
        assertEquals(dir + "/ok.txt", downloaded.json().getString("body"));
    }

    @Test
    public void bOkHttpManagerDeniedStorageAnswersPermissionError() throws Exception {
        String callbackId = app.nextCallbackId("BOkHttpManager");
        // With no method and an empty download path, denying storage answers code 1.
        app.pluginManager.exec("BOkHttpManager", "request", callbackId, "[\"\",\"\"," + options("/file", ",\"downLoadFilePath\":\"\"") + "]");

        app.activity.onRequestPermissionsResult(119917, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });

        AppHarness.Result denied = app.result(callbackId);
        assertFalse(denied.ok());
        assertEquals(1, denied.json().getInt("code"));
    }

    @Test
    public void bAppUpdateRetrievesThePatchInfo() throws Exception {
        // appPatchServerUrl is static and points retrievePatchInfo at /json. The sent JSON carries
        // bodyData as customData, with the platform name and app id.
        MxpBaseProperties.appPatchServerUrl = server.url("/json");

        AppHarness.Result result = app.exec("BAppUpdate", "retrievePatchInfo", "[{\"bodyData\":\"custom\"}]");

        assertTrue(result.ok());
        assertEquals("POST", result.json().getString("method"));
        JSONObject sent = new JSONObject(server.requests.get(0).text());
        assertEquals("custom", sent.getString("customData"));
        assertEquals("android", sent.getString("platformName"));
        assertEquals("com.lge.gscs", sent.getString("appId"));
    }

    @Test
    public void bAppUpdateUnreachableServerAnswersTheErrorCode() throws Exception {
        MxpBaseProperties.appPatchServerUrl = server.url("/json");
        // With nothing listening, the call fails with responseCode 4, as for an unreachable URL.
        server.close();

        AppHarness.Result result = app.exec("BAppUpdate", "retrievePatchInfo", "[{}]");

        assertFalse(result.ok());
        assertEquals(4, result.json().getInt("responseCode"));
    }
}
