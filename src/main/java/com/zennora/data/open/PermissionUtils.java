package com.zennora.data.open;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean hasPhoneStatePermission(Context context) {
        if (WKDataConfig.isAlwaysGetImei()) {
            return true;
        }
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return hasPermission(context, Manifest.permission.BLUETOOTH);
    }

    public static boolean hasFingerprintPermission(Context context) {
        return hasPermission(context, Manifest.permission.USE_FINGERPRINT);
    }

    public static boolean hasFineLocationPermission(Context context) {
        boolean status = WKDataConfig.isAllowGrantLocationPermission();
        if (status) {
            return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            return false;
        }
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        boolean status = WKDataConfig.isAllowGrantLocationPermission();
        if (status) {
            return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            return false;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        return PermissionChecker.checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
