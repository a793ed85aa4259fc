package com.zennora.data.open;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zennora.openapi.common.WKCommon;

/**
 * Process, network and screen facts the SDK reports or decides by.
 */
final class NetworkUtils {

    private static volatile Boolean mainProcess;

    /**
     * The process without a ":name" suffix is the main one. Worked out once per process.
     */
    static boolean isMainProcess(Context context) {
        if (mainProcess == null) {
            mainProcess = TextUtils.isEmpty(StorageUtils.getProcessName(context));
        }
        return mainProcess;
    }

    /**
     * Marks this process as the main one, so isMainProcess need not look it up again.
     */
    static void initMainProcess(Context context) {
        mainProcess = Boolean.TRUE;
    }

    /**
     * Whether the manifest declares WKDataMultiprocessService, through which sub-processes
     * reach the main one.
     */
    static boolean isMultiProcessServiceDeclared(Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, WKDataMultiprocessService.class), 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * "wifi", "mobile", or "" when no network is connected.
     */
    static String getNetMode(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return "";
    }

    /**
     * Width and height in pixels, e.g. "1080*1920".
     */
    static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * An app's own event id goes out encrypted with the app's AES key and iv, as hex.
     */
    static String transformEventId(String eventId) {
        WKCommon common = WKCommon.getInstance();
        return AesUtils.encryptAesString(eventId, common.getAesKey(), common.getAesIv());
    }
}
