/*
 * Drives the File, NetworkStatus, Geolocation, Capture, Camera and Media plugins through
 * AppHarness under Robolectric. Shadows set the connection, the location fixes, the installed apps
 * and the activity results before each call. A test either takes one answer from the harness's
 * exec, or takes a callback id first, calls pluginManager.exec with it, and reads later answers on
 * that same id. That second form is how kept callbacks and events are checked. Process-wide
 * settings a test changes are put back in finally blocks.
 */
package com.lge.gscs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.system.OsConstants;

import com.solvador.command.MxpBaseProperties;
import com.solvador.permission.PermissionError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowOs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private AppHarness app;

    @Before
    public void start() {
        // Each test gets its own harness; requestUserPermissionNoneAnswersWithoutAsking replaces
        // it after changing the configuration.
        app = AppHarness.start();
    }

    @Test
    public void fileWritesAndReadsBehindTheStorageGate() throws Exception {
        // The temporary file system is requested first, and the cdvfile URLs below point into it.
        assertEquals("temporary", app.exec("File", "requestFileSystem", "[0,0]").json().getString("name"));
        // create true makes note.txt, and the answer describes it as a file entry.
        JSONObject file = app.exec("File", "getFile", "[\"cdvfile://localhost/temporary/\",\"note.txt\",{\"create\":true}]").json();
        assertTrue(file.getBoolean("isFile"));
        String url = "cdvfile://localhost/temporary/note.txt";
        // write answers the length written as a double, 5 for "hello" at offset 0, hence 5.0
        // rather than 5.
        assertEquals(5.0, app.exec("File", "write", "[\"" + url + "\",\"hello\",0,false]").message);
        assertEquals("hello", app.exec("File", "readAsText", "[\"" + url + "\",\"UTF-8\",0,5]").message);

        // storageEnable is static, so it is saved here and restored in finally; left false, it
        // would refuse storage to later tests in the process.
        boolean storage = MxpBaseProperties.storageEnable;
        MxpBaseProperties.storageEnable = false;
        try {
            AppHarness.Result refused = app.exec("File", "readAsText", "[\"" + url + "\",\"UTF-8\",0,5]");
            // With storage off, the same read is refused with PermissionError's code in place of
            // the text.
            assertEquals(PermissionError.error.getCode(), refused.json().getInt("code"));
        } finally {
            MxpBaseProperties.storageEnable = storage;
        }
    }

    @Test
    public void networkStatusAnswersTheConnectionAndItsChanges() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network made by the shadow; its private mTypeName is then set by
        // reflection, and the plugin answers "wifi" for it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName"); // as the device names it
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The id is taken before exec so the connection change below can be read on the same
        // callback.
        String id = app.nextCallbackId("NetworkStatus");
        app.pluginManager.exec("NetworkStatus", "getConnectionInfo", id, "[]");
        assertEquals("wifi", app.result(id).message);

        // With no active network, the CONNECTIVITY_ACTION broadcast makes the plugin answer "none"
        // on that id, with keepCallback set so the callback stays open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.Result changed = app.result(id);
        assertEquals("none", changed.message);
        assertTrue(changed.keepCallback);
    }

    /**
     * A fix for the provider at the given coordinates, with accuracy 5 and the current time as its
     * time.
     */
    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void geolocationAnswersThePositionAndWatchesIt() throws Exception {
        LocationManager locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a last known fix at 37.56, 126.97, which getLocation answers
        // below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 37.56, 126.97));

        JSONObject position = app.exec("Geolocation", "getLocation", "[true,60000]", GRANTED).json();
        assertEquals(37.56, position.getDouble("latitude"), 0.001);

        // addWatch registers watch w1 on its own callback id; each simulated fix then arrives
        // there with keepCallback set.
        String watch = app.nextCallbackId("Geolocation");
        app.pluginManager.exec("Geolocation", "addWatch", watch, "[\"w1\",true]");
        shadowOf(locations).simulateLocation(location(LocationManager.GPS_PROVIDER, 35.18, 129.08));
        AppHarness.Result moved = app.result(watch);
        assertEquals(129.08, moved.json().getDouble("longitude"), 0.001);
        assertTrue(moved.keepCallback);
        // clearWatch uses a fresh id; after it, a new fix must bring nothing on the watch id
        // within 300 ms, which poll shows by returning null.
        app.pluginManager.exec("Geolocation", "clearWatch", app.nextCallbackId("Geolocation"), "[\"w1\"]");
        shadowOf(locations).simulateLocation(location(LocationManager.GPS_PROVIDER, 33.5, 126.5));
        assertEquals(null, app.poll(watch, 300));

        AppHarness.Result denied = app.exec("Geolocation", "getLocation", "[true,60000]", DENIED);
        assertFalse(denied.ok());
        assertEquals(PermissionError.error.getCode(), denied.json().getInt("code"));
    }

    /** An app on the device that handles the intent, as a camera or recorder app does. */
    private void installAppFor(String action) {
        // A resolvable activity for the action, registered with the shadow package manager so the
        // plugin's intent finds an app to open.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.media";
        app.activityInfo.name = "com.example.media.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
    }

    /** Calls the plugin, answers its permission request, and hands back the result of the app it opens. */
    private AppHarness.Result captured(String service, String action, String args, int resultCode, Intent result) throws Exception {
        // The permission request is answered before the started activity is taken, since the app
        // is opened after it; the result then goes back for that same intent.
        String id = app.nextCallbackId(service);
        app.pluginManager.exec(service, action, id, args);
        app.answerPermissions(GRANTED);
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(request, resultCode, result);
        return app.result(id);
    }

    @Test
    public void captureAnswersTheMediaFileOrWhyThereIsNone() throws Exception {
        installAppFor(MediaStore.ACTION_IMAGE_CAPTURE);
        installAppFor(MediaStore.ACTION_VIDEO_CAPTURE);
        installAppFor(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Six bytes, the size the capture answer must report for photo.jpg.
        File photo = new File(app.activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4});

        // The answer is a JSON array whose first entry gives the name, size and type of the file
        // the returned Uri points to.
        AppHarness.Result image = captured("Capture", "captureImage", "[{\"limit\":1}]", Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        JSONObject file = ((JSONArray) image.message).getJSONObject(0);
        assertEquals("photo.jpg", file.getString("name"));
        assertEquals(6, file.getLong("size"));
        assertEquals("image/jpeg", file.getString("type"));

        // RESULT_OK with no data Uri answers the message "Not supported device" instead of a file
        // list.
        AppHarness.Result noData = captured("Capture", "captureVideo", "[{}]", Activity.RESULT_OK, new Intent());
        assertEquals("Not supported device", noData.json().getString("message"));
        // The cancelled audio capture, with null data, answers code 3.
        String id = app.nextCallbackId("Capture");
        app.pluginManager.exec("Capture", "captureAudio", id, "[{}]");
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, app.result(id).json().getInt("code"));
    }

    @Test
    public void cameraAnswersThePictureTakenOrChosen() throws Exception {
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096); // the device's page size, which the host does not give
        installAppFor(MediaStore.ACTION_IMAGE_CAPTURE);
        String id = app.nextCallbackId("Camera");
        // The arguments are passed as given; the second call below differs in its third value and
        // answers with a chosen file instead of the camera's output.
        app.pluginManager.exec("Camera", "takePicture", id, "[100,1,1,-1,-1,0,0,false,false,false,null,0]");
        assertEquals(Manifest.permission.CAMERA, app.answerPermissions(GRANTED)[0]);
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // The last path segment of the output Uri names the file under the cache directory's
        // org.apache.cordova.camera folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the picture where the shared URI points
        try (OutputStream out = new FileOutputStream(new File(new File(app.activity.getCacheDir(), "org.apache.cordova.camera"), output.getLastPathSegment()))) {
            // A 40 by 30 bitmap compressed as JPEG at quality 90 gives a non-empty picture for the
            // plugin to read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The answer may carry a query string; replaceFirst drops everything from "?", so a URL
        // ending "pic.jpg?1" is checked as the file pic.jpg.
        String picture = (String) app.result(id).message;
        assertTrue(picture.startsWith("file://"));
        assertTrue(new File(Uri.parse(picture.replaceFirst("\\?.*", "")).getPath()).length() > 0);

        Uri chosen = Uri.fromFile(new File(app.activity.getCacheDir(), "album.jpg"));
        Files.write(new File(chosen.getPath()).toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 9});
        AppHarness.Result album = captured("Camera", "takePicture", "[100,1,0,-1,-1,0,0,false,false,false,null,0]",
                Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(album.message.toString().contains("album.jpg"));
    }

    /** The next status the media plugin sends on its channel: {id, msgType, value}. */
    private JSONObject status(String channel) throws Exception {
        // Each status arrives as a result on the channel with action "status"; anything else fails
        // the assertion here.
        JSONObject message = app.result(channel).json();
        assertEquals("status", message.getString("action"));
        return message.getJSONObject("status");
    }

    /** The file the player's recorder writes, which the device's microphone fills. */
    private String recording(String id) throws Exception {
        // Reads the AudioHandler's private players map, keyed by media id, then that player's
        // private tempFile, the path the recording is written to before stop.
        Field players = org.apache.cordova.media.AudioHandler.class.getDeclaredField("players");
        players.setAccessible(true);
        Object player = ((Map<?, ?>) players.get(app.pluginManager.getPlugin("Media"))).get(id);
        Field tempFile = player.getClass().getDeclaredField("tempFile");
        tempFile.setAccessible(true);
        return (String) tempFile.get(player);
    }

    @Test
    public void mediaRecordsAndPlaysWithItsStatusEvents() throws Exception {
        // Every source the shadow player opens reports a 2000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // a two-second memo
        String channel = app.nextCallbackId("Media");
        // messageChannel opens the channel that carries the status messages read by status().
        app.pluginManager.exec("Media", "messageChannel", channel, "[]");
        app.answerPermissions(GRANTED);
        String memo = "cdvfile://localhost/temporary/memo.aac"; // before the page has called File

        assertTrue(app.exec("Media", "startRecordingAudio", "[\"m1\",\"" + memo + "\"]", GRANTED).ok());
        assertEquals(2, status(channel).getInt("value"));
        // Three bytes go into the recorder's temp file; after stop they are found at the memo URL,
        // whose metadata gives size 3.
        Files.write(Paths.get(recording("m1")), new byte[] {1, 2, 3});
        assertTrue(app.exec("Media", "stopRecordingAudio", "[\"m1\"]", GRANTED).ok());
        assertEquals(4, status(channel).getInt("value"));
        assertEquals(3, app.exec("File", "getFileMetadata", "[\"" + memo + "\"]").json().getInt("size"));

        // Playing the memo as m2 sends several statuses; the loop skips them until one with
        // msgType 1 and value 2 arrives.
        assertTrue(app.exec("Media", "startPlayingAudio", "[\"m2\",\"" + memo + "\"]", GRANTED).ok());
        JSONObject playing = status(channel);
        while (playing.getInt("msgType") != 1 || playing.getInt("value") != 2) {
            playing = status(channel);
        }
        assertEquals("m2", playing.getString("id"));
    }

    @Test
    public void requestUserPermissionNoneAnswersWithoutAsking() throws Exception {
        // configure is given the capture entry ending in requestUserPermission always and the same
        // entry ending in none; a new harness is then started with it.
        AppHarness.configure("<name>capture</name><enable>true</enable><requestUserPermission>always",
                "<name>capture</name><enable>true</enable><requestUserPermission>none");
        try {
            app = AppHarness.start();
            // The capture is refused with PermissionError's code without any permission answered,
            // and no activity is started for it.
            AppHarness.Result refused = app.exec("Capture", "captureImage", "[{}]");
            assertEquals(PermissionError.error.getCode(), refused.json().getInt("code"));
            assertEquals(null, shadowOf(app.activity).getNextStartedActivityForResult());
        } finally {
            AppHarness.configure(); // the configuration is kept for the process
        }
    }
}
