package com.solvador.command.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted, and why: a build signed with test keys, an su binary in one
 * of the usual places, or an installed root manager app.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
    private static final String[] ROOT_APPS = {"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su"};

    private final Context context;
    private String rootReason;

    public RootChecker(Context context) {
        this.context = context;
    }

    /**
     * Each call clears the old reason. The checks run in order and stop at the first hit, so the
     * reason names only that first cause.
     */
    public boolean isRooted() {
        rootReason = null;
        // Build.TAGS can be null, so it is checked before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            rootReason = "The system is signed with test keys";
        }
        for (int i = 0; rootReason == null && i < SU_PATHS.length; i++) {
            if (new File(SU_PATHS[i]).exists()) {
                rootReason = "su is installed at " + SU_PATHS[i];
            }
        }
        for (int i = 0; rootReason == null && i < ROOT_APPS.length; i++) {
            try {
                // An absent package throws NameNotFoundException, so reaching the next line means
                // the app is installed.
                context.getPackageManager().getPackageInfo(ROOT_APPS[i], 0);
                rootReason = "The root manager " + ROOT_APPS[i] + " is installed";
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // not this one
            }
        }
        return rootReason != null;
    }

    /** Why the last isRooted() found the device rooted, or null when it did not. */
    public String getRootReason() {
        return rootReason;
    }
}
