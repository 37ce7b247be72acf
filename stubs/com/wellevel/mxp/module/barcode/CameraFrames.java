/*
 * Stand-in for the device camera that the barcode scanner looks through (a device, not rebuilt
 * here): it hands the scanner the picture placed in front of it, one frame at a time.
 */
package com.wellevel.mxp.module.barcode;

import android.graphics.Bitmap;

public final class CameraFrames {

    private static Bitmap inFront;

    private CameraFrames() {
    }

    /** Places a picture in front of the camera; null takes it away. */
    public static synchronized void show(Bitmap picture) {
        inFront = picture;
    }

    /** The frame the camera sees now, or null when nothing is in front of it. */
    public static synchronized Bitmap take() {
        return inFront;
    }
}
