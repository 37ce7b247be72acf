/*
 * Static helpers that read app names and versions, device identifiers, build constants, telephony
 * and Wi-Fi data from Android system services; `Device` calls them to fill its JSON replies.
 * Missing or empty telephony values are normalised to `emptyValue`. The app version prefers a
 * value stored by the patch mechanism over the installed package's version.
 */
package com.solvador.command.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import java.util.TimeZone;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /**
     * Null, so callers of the telephony getters receive null rather than an empty string.
     */
    private static final String emptyValue = null;

    private static String platformName = "android";

    public DeviceUtil() {
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence c = packageManager.getApplicationLabel(applicationInfo);
        return c.toString();
    }

    public static String getAppVersion() {
        // The stored version wins only when it exists and resource patching is on. If the package
        // lookup then fails, `ret` keeps whatever was read from preferences, possibly null.
        String ret = PrefManager.getInstance(MXPApplication.getContext()).getString2(PrefManager.PatchKey.appVersion.name());
        if(ret == null || !MxpBaseProperties.useResourcePatch) {
            PackageManager packageManager = MXPApplication.getContext().getPackageManager();
            String packageName = MXPApplication.getContext().getPackageName();
            try {
                PackageInfo info = packageManager.getPackageInfo(packageName, 0);
                ret = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(TAG, e);
            }
        }
        return ret;
    }

    /**
     * `getUniqueId` and `getDeviceId` both return this same Android ID.
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    public static String getUniqueId(Context context) {
        return getAndroidId(context);
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private static String getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT + "";
    }

    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    /**
     * `getLine1Number` can throw `SecurityException` without phone permission; the exception is
     * printed and null is returned.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String value = null;

        try {
            value = t.getLine1Number();
            if(value == null)
                value = emptyValue;
        } catch (SecurityException se) {
            se.printStackTrace();
        }

        return value;
    }

    public static String getCountryCode(Context context) {
        TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty ISO country code, e.g. when no network is registered, is reported as null.
        String value = t.getNetworkCountryIso();
        if (value == null || value.equals("")) { value = emptyValue; }

        return value;
    }

    public static String getNetworkCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // `getNetworkOperator` gives the operator's numeric code; an empty string becomes null.
        String value = tm.getNetworkOperator();
        if (value == null || value.equals("")) { value = emptyValue; }

        return value;
    }

    /**
     * Turns Wi-Fi on if it is off, then polls the connection info every 10 ms until a MAC address
     * appears. It gives up once `step` reaches 1000 (999 polls, at least about 10 s). Finally it
     * switches Wi-Fi back off only if this method enabled it. A `SecurityException` yields null.
     */
    public static String getMacAddress(Context context) {
        try {
            boolean enabled = false;

            WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifimanager.getConnectionInfo();

            if(!wifimanager.isWifiEnabled()){
                enabled = true;
                wifimanager.setWifiEnabled(true);
            }

            int step = 1;
            do {
                try {
                    Thread.sleep(10);
                    wifiinfo = wifimanager.getConnectionInfo();

                    step++;
                    // The break leaves the loop without re-testing the MAC, so the last polled
                    // value is returned, possibly null.
                    if(step == 1000)
                        break;

                } catch (InterruptedException e) {
                    // An interrupt is only logged; polling continues.
                    LogUtil.log(TAG, e);
                }
            } while (wifiinfo.getMacAddress() == null);

            if(enabled){
                wifimanager.setWifiEnabled(false);
            }
            return wifiinfo.getMacAddress();
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        return null;
    }

    private static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    public static String getPlatformName() {
        return platformName;
    }

    private static boolean isEmulator() {
        // Treats "goldfish" hardware or an "unknown" manufacturer prefix as an emulator.
        return Build.HARDWARE.startsWith("goldfish") || Build.MANUFACTURER.startsWith("unknown");
    }

    /**
     * Every device is reported as a phone, tablets included.
     */
    public static String getDeviceType() {
        return "phone";
    }
}
