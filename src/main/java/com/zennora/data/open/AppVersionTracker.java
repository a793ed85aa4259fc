package com.zennora.data.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zennora.openapi.common.utils.WkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * At process start, compares the app's version with the one seen last time and records an
 * "$app_update" event (with the previous version) when it changed. The first run only stores it.
 */
final class AppVersionTracker implements Trigger {

    private final Context context;

    AppVersionTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onTrigger(Context ctx, String policy, int type) {
        SharedPreferences prefs = context.getSharedPreferences("__wk_agent_version", Context.MODE_PRIVATE);
        int versionCode = WkUtils.getVersionCode(context);
        String versionName = WkUtils.getVersionName(context);
        int lastCode = prefs.getInt("vCode", -1);
        String lastName = prefs.getString("vName", null);
        if (lastCode == versionCode && TextUtils.equals(lastName, versionName)) {
            return;
        }
        if (lastCode != -1) {
            Map<String, String> map = new HashMap<>();
            map.put("preVCode", String.valueOf(lastCode));
            map.put("preVName", lastName);
            WKData.recordEvent("$app_update", map);
        }
        prefs.edit().putInt("vCode", versionCode).putString("vName", versionName).commit();
    }
}
