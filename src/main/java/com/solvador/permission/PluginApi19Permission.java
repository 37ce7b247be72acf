package com.solvador.permission;

import android.Manifest;

/**
 * Enum for the permissions of the plugins from Android API 19 on, where the app's own storage
 * needs no external storage permission.
 */
public enum PluginApi19Permission {
    /**
     * BARCODE, CAMERA and CAPTURE all ask for the same single camera permission.
     */
    BARCODE(new String[] { Manifest.permission.CAMERA }),
    CAMERA(new String[] { Manifest.permission.CAMERA }),
    CAPTURE(new String[] { Manifest.permission.CAMERA }),

    /**
     * Used below API 33 only; from API 33 on PluginApi33Permission.CAMERA_ALBUM is asked for.
     */
    CAMERA_ALBUM(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }),

    MICROPHONE(new String[] { Manifest.permission.RECORD_AUDIO });

    /**
     * Each constant hands out this same array, so a caller that changes the returned array changes
     * it for every later request.
     */
    private String[] permissions;

    PluginApi19Permission(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns list of permissions for API 19.
     * @return list of permissions for API 19
     */
    public final String[] getApi19Permissions() {
        return permissions;
    }
}
