package com.zennora.data.open;

import android.content.Context;

import com.zennora.openapi.common.WKCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends every cached Wi-Fi record in one batch of "$wifi" events, oldest first, and removes
 * them from the cache once the batch is accepted. ConnectivityUploader may upload again after.
 */
class EventBatchUploader extends Task {

    private final WifiInfoCache cache;

    EventBatchUploader(WifiInfoCache cache) {
        this.cache = cache;
    }

    @Override
    public void execute() {
        try {
            Context context = WKCommon.getInstance().getApplication();
            List<CacheEntry> entries = cache.getSortedEntries();
            List<AnalyticsEvent> events = new ArrayList<>();
            for (CacheEntry entry : entries) {
                JSONObject content = new JSONObject(entry.content);
                Map<String, String> ext = new HashMap<>();
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ext.put(key, content.optString(key));
                }
                events.add(new AnalyticsEvent(context, "$wifi", ext, entry.time, 0, null));
            }
            if (EventUploader.sendEvents(events, context, false)) {
                for (CacheEntry entry : entries) {
                    cache.remove(entry.key);
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            ConnectivityUploader.getInstance().setUploading(false);
        }
    }
}
