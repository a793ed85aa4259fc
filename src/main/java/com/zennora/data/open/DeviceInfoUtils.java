package com.zennora.data.open;

import android.content.Context;

/**
 * Device identifiers read from the system.
 */
final class DeviceInfoUtils {

    /**
     * The IMEI, or "" without the phone-state permission or when the system refuses it.
     */
    @SuppressWarnings("deprecation")
    static String getImei(Context context) {
        if (!PermissionUtils.hasPhoneStatePermission(context)) {
            return "";
        }
        try {
            String imei = TelephonyUtils.getTelephonyManager(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }
}
