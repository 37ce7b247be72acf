/*
 * Serves the three capture actions by starting the system app for that media under a request code
 * from PluginHelper, then answering the stored call when the activity result returns. execute
 * registers the call before starting the activity, onActivityResult finds it again by request
 * code, and onCaptureResult turns the returned URI into one media file description. A file: URI is
 * read from the file system and may also get a localURL from the File plugin. Any other URI is
 * queried through the content resolver for its name and size.
 */
package com.solvador.plugins;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.solvador.command.file.FileUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.file.LocalFilesystemURL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Media capture: captureImage, captureVideo and captureAudio open the device's camera, video
 * camera or sound recorder, and answer the media file that app hands back as an array of
 * {name, fullPath, type, size, lastModifiedDate[, localURL]}. Errors are {code, message}: 0
 * internal, 3 no media file (cancelled), 20 no app can capture it.
 */
public class Capture extends CordovaPlugin {

    /**
     * These values go in the code field of the error object.
     */
    private static final int CAPTURE_INTERNAL_ERR = 0;
    private static final int CAPTURE_NO_MEDIA_FILES = 3;
    private static final int CAPTURE_NOT_SUPPORTED = 20;

    protected PluginHelper pluginHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // One helper per plugin instance holds each pending call until its result arrives.
        pluginHelper = new PluginHelper();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        String intentAction;
        if ("captureImage".equals(action)) {
            intentAction = MediaStore.ACTION_IMAGE_CAPTURE;
        } else if ("captureVideo".equals(action)) {
            intentAction = MediaStore.ACTION_VIDEO_CAPTURE;
        } else if ("captureAudio".equals(action)) {
            intentAction = MediaStore.Audio.Media.RECORD_SOUND_ACTION;
        } else {
            return false;
        }
        // Options default to an empty object, so the has and getInt calls below need no null
        // check.
        JSONObject options = args.optJSONObject(0) != null ? args.optJSONObject(0) : new JSONObject();
        // The call is registered first, so its request code exists for both the error path and the
        // activity start.
        PluginHelper.PluginCallback callback = pluginHelper.add(action, options, callbackContext);
        Intent intent = new Intent(intentAction);
        // A duration limit is passed only for video and audio. getInt throws JSONException when
        // duration is not a number.
        if (options.has("duration") && !"captureImage".equals(action)) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, options.getInt("duration"));
        }
        // When no app can handle the intent, the call is answered with error 20 at once and no
        // activity is started.
        if (intent.resolveActivity(cordova.getActivity().getPackageManager()) == null) {
            pluginHelper.sendError(callback, error(CAPTURE_NOT_SUPPORTED, "No app can capture it"));
        } else {
            cordova.startActivityForResult(this, intent, callback.requestCode);
        }
        // Returns true on both paths, because the action was recognised and the answer goes
        // through the callback.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        PluginHelper.PluginCallback callback = pluginHelper.get(requestCode);
        // Ignores request codes that the helper never issued or that were already answered and
        // removed.
        if (callback == null) {
            return;
        }
        // RESULT_OK without an intent falls through to the internal error branch, as does any
        // result code other than OK or CANCELED.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            onCaptureResult(callback, intent);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            pluginHelper.sendError(callback, error(CAPTURE_NO_MEDIA_FILES, "Canceled."));
        } else {
            pluginHelper.sendError(callback, error(CAPTURE_INTERNAL_ERR, "Did not complete!"));
        }
    }

    /** Answers the media file at the result's data URI. */
    public void onCaptureResult(PluginHelper.PluginCallback callback, Intent intent) {
        try {
            // The answer is always an array holding exactly one media file.
            pluginHelper.sendResult(callback, new JSONArray().put(mediaFile(intent.getData())));
        } catch (JSONException | RuntimeException e) {
            pluginHelper.sendError(callback, error(CAPTURE_INTERNAL_ERR, "The media file could not be read: " + e.getMessage()));
        }
    }

    private JSONObject mediaFile(Uri uri) throws JSONException {
        JSONObject file = new JSONObject();
        file.put("fullPath", uri.toString());
        // The type comes from the content resolver first. For a file: URI it may be null, and is
        // then guessed from the file extension below.
        file.put("type", cordova.getActivity().getContentResolver().getType(uri));
        if ("file".equals(uri.getScheme())) {
            File local = new File(uri.getPath());
            file.put("name", local.getName());
            file.put("size", local.length());
            file.put("lastModifiedDate", local.lastModified());
            // isNull is true here because putting a null value removes the key, and an absent key
            // counts as null.
            if (file.isNull("type")) {
                file.put("type", FileUtils.getMimeType(local.getPath()));
            }
            // the File plugin names the file in its own file systems, when one holds it
            CordovaPlugin filePlugin = webView.getPluginManager().getPlugin("File");
            // The lookup runs only when the plugin registered as File is this app's FileUtils. A
            // null URL leaves localURL out.
            LocalFilesystemURL url = filePlugin instanceof FileUtils
                    ? ((FileUtils) filePlugin).filesystemURLforLocalPath(local.getAbsolutePath()) : null;
            if (url != null) {
                file.put("localURL", url.toString());
            }
            return file;
        }
        // Non-file URIs get their name and size from the provider's OpenableColumns.
        // lastModifiedDate is not set on this path.
        try (Cursor cursor = cordova.getActivity().getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            // An empty or missing cursor aborts the description, and onCaptureResult reports it as
            // error 0.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalStateException("No media file at " + uri);
            }
            file.put("name", cursor.getString(0));
            file.put("size", cursor.getLong(1));
        }
        return file;
    }

    /**
     * Builds the {code, message} error object. The keys are fixed and non-null, so a JSONException
     * is wrapped instead of declared.
     */
    private static JSONObject error(int code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error;
    }
}
