package com.solvador.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvador.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images that the app ships in its assets, by their path under the assets folder, as the
 * header fonts are loaded.
 */
public final class BitmapUtil {

    private static BitmapUtil instance;
    private final Context context;

    private BitmapUtil(Context context) {
        // Keeps the application context, so the singleton holds no activity alive. The first
        // caller's context is the only one ever used.
        this.context = context.getApplicationContext();
    }

    public static synchronized BitmapUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapUtil(context);
        }
        return instance;
    }

    /** The decoded image, or null when the asset is missing or is no image. */
    public Bitmap getAssetImageBitmap(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            // decodeStream returns null when the bytes are no image. Only a missing or unreadable
            // asset reaches the catch.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtil.log("BitmapUtil", e);
            return null;
        }
    }
}
