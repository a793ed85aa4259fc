/*
 * Static helpers that read storage paths and package facts through the activity held in
 * MainActivity.MAIN_ACTIVITY, so that field must be set before any call. The directory getters
 * turn the context's app-specific directories into path strings. The package getters all go
 * through getPackageInfo, which gives null when the lookup fails, and then fall back to null or 0.
 * Manifest lookups give null when the metadata bundle or the key is absent.
 */
package net.lanreto.eiutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import demo.MainActivity;

public class Utils {

    public static String getFilesDir() {
        return MainActivity.MAIN_ACTIVITY.getFilesDir().getPath();
    }

    public static String getCacheDir() {
        return MainActivity.MAIN_ACTIVITY.getCacheDir().getPath();
    }

    public static String getExternalFilesDir() {
        // Passing null as the type asks for the root of the app-specific external files directory
        // rather than a named subfolder.
        return MainActivity.MAIN_ACTIVITY.getExternalFilesDir(null).getPath();
    }

    public static String getExternalCacheDir() {
        return MainActivity.MAIN_ACTIVITY.getExternalCacheDir().getPath();
    }

    public static String getManifestMeta(String key) {
        String value = null;
        try {
            // GET_META_DATA is required here, because without it ApplicationInfo.metaData is left
            // null and every lookup would give null.
            ApplicationInfo ai = MainActivity.MAIN_ACTIVITY.getPackageManager().getApplicationInfo(MainActivity.MAIN_ACTIVITY.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                // Bundle.getString gives null when the stored value is not a String, so a numeric
                // meta-data entry such as 123 also comes back as null.
                value = aBundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getPackageName() {
        PackageInfo pInfo = getPackageInfo(MainActivity.MAIN_ACTIVITY);
        return (pInfo == null ? null : pInfo.packageName);
    }

    public static String getVersionName() {
        PackageInfo pInfo = getPackageInfo(MainActivity.MAIN_ACTIVITY);
        return (pInfo == null ? null : pInfo.versionName);
    }

    public static int getVersionCode() {
        PackageInfo pInfo = getPackageInfo(MainActivity.MAIN_ACTIVITY);
        // A result of 0 means the package lookup failed.
        return (pInfo == null ? 0 : pInfo.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pInfo = null;
        try {
            // Flags 0 ask for no extra sections, since only the name and version fields are read.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }
}
