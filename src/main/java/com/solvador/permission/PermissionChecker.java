package com.solvador.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solvador.report.MXPReportHandler;

/**
 * Class to check runtime permission.
 */
public final class PermissionChecker {

    /**
     * Created eagerly when the class loads; every check method is static, so the instance holds no
     * state.
     */
    private static PermissionChecker instance = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * Checks whether permission is allowed or not.
     * @param context - instance of {@code Activity} or {@code Service}
     * @param permission - permission to check
     * @return {@code true}: allowed, {@code false}: denied
     */
    private static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also grants when the IPC caller holds the permission,
        // unlike checkSelfPermission used below.
        return  context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether permission is allowed or not, requesting list of permissions for the Plugin.
     * @param activity - activity instance
     * @param permissionTarget - {@code PluginPermission}
     * @return {@code true}: allowed, {@code false}: denied
     */
    public static boolean hasPluginPermission(Activity activity, PluginPermission permissionTarget) {
        String[] permissions = permissionTarget.getPermissions();
        // Starts false so an empty permission list reports denied, not granted.
        boolean result = false;
        for (String permission : permissions) {
            // Stops at the first permission not granted; all of them must be granted for true.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
            result = true;
        }
        return result;
    }

    /**
     * Checks whether permission is allowed or not, requesting list of API 19 permissions for the Plugin.
     * @param activity - activity instance
     * @param permissionTarget - {@code PluginApi19Permission}
     * @return {@code true}: allowed, {@code false}: denied
     */
    public static boolean hasApi19Permission(Activity activity, PluginApi19Permission permissionTarget) {
        String[] permissions = permissionTarget.getApi19Permissions();
        // Same rule as hasPluginPermission: all must be granted and an empty list is false.
        boolean result = false;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
            result = true;
        }
        return result;
    }

    /**
     * Checks whether permission is allowed or not, requesting list of API 33 permissions for the Plugin.
     * @param activity - activity instance
     * @param permissionTarget - {@code PluginApi33Permission}
     * @return {@code true}: allowed, {@code false}: denied
     */
    public static boolean hasApi33Permission(Activity activity, PluginApi33Permission permissionTarget) {
        String[] permissions = permissionTarget.getApi33Permissions();
        // Same rule: every API 33 permission must be granted; an empty list returns false.
        boolean result = false;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
            result = true;
        }
        return result;
    }

    /**
     * Checks whether the targetSDK of app is more than 23.
     * @param activity - current activity instance
     * @return {@code true}: targetSDK >= 23, {@code false}: targetSDK < 23
     */
    public static boolean isRuntimePermissionTarget(Activity activity) {
        ApplicationInfo appInfo = activity.getApplicationInfo();
        // A missing ApplicationInfo counts as target 0, which reports runtime permissions as not
        // required.
        int targetSdkVersion = appInfo != null ? appInfo.targetSdkVersion : 0;
        // API 23 is where runtime permission requests start; lower targets get install-time
        // grants.
        return targetSdkVersion >= 23;
    }

    /**
     * Checks whether permission setting exist.
     * @param context - current context
     * @param permission - permission
     * @return {@code true}: existed, {@code false}: no exist
     */
    private static boolean declaresPermission(Context context, String permission) {
        boolean result = false;
        String packageName = context.getPackageName();

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none, hence the check below.
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions != null && requestedPermissions.length > 0) {
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails the error is reported and the method returns false.
            MXPReportHandler.getInstance().reportThrowable(e);
        }

        return result;
    }
}
