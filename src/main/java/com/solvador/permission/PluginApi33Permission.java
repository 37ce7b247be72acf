package com.solvador.permission;

/**
 * Enum for permissions to be newly added in Android API 33.
 */
public enum PluginApi33Permission {
    /**
     * Names are string literals rather than Manifest constants, so they compile against SDKs older
     * than API 33.
     */
    CAMERA_ALBUM(new String[] {
        "android.permission.READ_MEDIA_IMAGES",
        "android.permission.READ_MEDIA_VIDEO"
    }),

    /**
     * READ_MEDIA_VIDEO is listed in both this entry and CAMERA_ALBUM, so granting either group
     * covers it.
     */
    MICROPHONE(new String[] {
        "android.permission.RECORD_AUDIO",
        "android.permission.READ_MEDIA_AUDIO",
        "android.permission.READ_MEDIA_VIDEO"
    }),

    /**
     * A single entry; hasApi33Permission returns true once this one permission is granted.
     */
    PUSH(new String[] {
        "android.permission.POST_NOTIFICATIONS",
    });

    private String[] permissions;

    PluginApi33Permission(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns list of permissions for API 33.
     * @return list of permissions for API 33
     */
    public final String[] getApi33Permissions() {
        return permissions;
    }
}
