package com.zennora.data.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * On MAX_DELAY (once per expire interval) it lists the installed packages and keeps the list;
 * its uploader, on MAX_COUNT, sends a kept list as an "$applist" event and drops it once sent.
 */
final class AppListManager implements Trigger, Delayable {

    private static final AppListManager INSTANCE = new AppListManager();

    private SharedPreferences prefs;
    private Context context;
    private final Uploader uploader = new Uploader();

    static AppListManager getInstance() {
        return INSTANCE;
    }

    private AppListManager() {
    }

    synchronized void init(Context context) {
        if (prefs != null) {
            return;
        }
        this.context = context;
        prefs = context.getSharedPreferences("__wk_agent_applist", Context.MODE_PRIVATE);
    }

    Uploader getUploader() {
        return uploader;
    }

    @Override
    public void onTrigger(Context ctx, String policy, int type) {
        JSONArray apps = new JSONArray();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            apps.put(info.packageName);
        }
        prefs.edit().putString("list", apps.toString()).putLong("time", System.currentTimeMillis()).commit();
    }

    @Override
    public long getLastTime() {
        return prefs.getLong("time", -1);
    }

    @Override
    public long getMaxDelay() {
        return SdkConfig.getExpireInterval();
    }

    final class Uploader implements Trigger, Countable {

        private final AtomicBoolean uploading = new AtomicBoolean(false);

        @Override
        public void onTrigger(Context ctx, String policy, int type) {
            String list = prefs.getString("list", null);
            if (list == null || !uploading.compareAndSet(false, true)) {
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("list", list);
            AnalyticsEvent event = new AnalyticsEvent(context, "$applist", map, System.currentTimeMillis(), 0, null);
            EventSender.sendEvent(event, context, new EventSender.SendCallback() {
                @Override
                public void onSent(boolean success) {
                    if (success) {
                        prefs.edit().remove("list").commit();
                    }
                    uploading.set(false);
                }
            });
        }

        /**
         * 1 while a list waits to be sent.
         */
        @Override
        public int getCount() {
            return prefs.contains("list") ? 1 : 0;
        }

        @Override
        public int getMaxCount() {
            return 1;
        }
    }
}
