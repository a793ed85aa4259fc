/*
 * Reads this app's own version code and name from the package manager, and the device's Android
 * ID. A thrown failure becomes 0 or "" instead of an exception.
 */
package com.zennora.openapi.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

public class WkUtils {

    /**
     * The app's versionCode, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The app's versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * A null held by the setting is passed through; only a thrown error becomes "".
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Both version getters share this lookup. Anything thrown, for example by a missing package
     * manager, is swallowed and reported as null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            return null;
        }
    }
}
