/*
 * Maps each plugin feature to the Android permission names it needs.
 * PermissionChecker.hasPluginPermission returns true only when every name in the chosen entry is
 * granted.
 */
package com.solvador.permission;

import android.Manifest;

/**
 * Enumeration class for runtime permissions.
 */
public enum PluginPermission {
    BARCODE(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }),
    CAMERA(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }),
    CAPTURE(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }), // alias of CAMERA

    CONTACTS(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }),
    LOCATION(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
    MICROPHONE(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }),

    PHONE(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS }),
    /**
     * STORAGE is the only entry with a single permission; every other entry lists two.
     */
    STORAGE(new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE });

    private String[] permissions;

    private PluginPermission(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns list of permissions.
     * @return list of permissions
     */
    public final String[] getPermissions() {
        // Returns the enum's own array, not a copy, so writing into it changes the list for every
        // later caller.
        return permissions;
    }
}
