package com.zennora.data.open;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class WifiInfoCache {

    private static final String PREFS_NAME = "sdk_1";
    private static final String KEY_LAST_CLEAN_TIME = "lastCleanTime";
    private Context mContext;

    WifiInfoCache(Context context){
        this.mContext = context;
        initCleanTime();
    }

    private static CacheEntry parseEntry(String ts, Object value) {
        if (KEY_LAST_CLEAN_TIME.equals(ts)) {
            return null;
        }
        if (!(value instanceof String)) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject((String) value);
            CacheEntry event = new CacheEntry();
            event.key = ts;
            if (jo.has("cts")) {
                event.time = jo.getLong("cts");
            } else {
                try {
                    event.time = Long.parseLong(ts);
                } catch (NumberFormatException e) {
                    Logger.error(e);
                }
            }
            event.content = jo.toString();
            return event;
        } catch (JSONException e) {
            Logger.error(e);
        }
        return null;
    }

    synchronized boolean save(JSONObject wifiData) {
        Logger.d("json:%s", wifiData);
        if (wifiData == null) {
            return false;
        }
        String ts = String.valueOf(System.currentTimeMillis());

        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(ts, wifiData.toString());
        return editor.commit();
    }


    synchronized boolean remove(String ts) {
        Logger.d("key:%s", ts);
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(ts);
        boolean editSuccess = editor.commit();
        if (loadEntries(preferences).size() == 0) {
            editor = preferences.edit();
            editor.putLong(KEY_LAST_CLEAN_TIME, System.currentTimeMillis());
            editor.apply();
        }
        return editSuccess;
    }

    private synchronized void initCleanTime() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lt = preferences.getLong(KEY_LAST_CLEAN_TIME, -1);
        if (lt == 0 || lt == -1) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(KEY_LAST_CLEAN_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    private List<CacheEntry> loadEntries(SharedPreferences preferences) {
        List<CacheEntry> events = new ArrayList<CacheEntry>();
        Map<String, ?> all = preferences.getAll();
        if (all == null || all.size() == 0) {
            return events;
        }
        Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            String ts = entry.getKey();
            CacheEntry event;
            if ((event = parseEntry(ts, entry.getValue())) != null) {
                events.add(event);
            }
        }
        return events;
    }

    synchronized List<CacheEntry> getSortedEntries() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<CacheEntry> events = loadEntries(preferences);
        Collections.sort(events, new Comparator<CacheEntry>() {
            @Override
            public int compare(CacheEntry lhs, CacheEntry rhs) {
                if (lhs.time - rhs.time < 0) {
                    return -1;
                } else if (lhs.time - rhs.time > 0) {
                    return 1;
                }
                return 0;
            }
        });
        return events;
    }

    synchronized long getLastCleanTime() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(KEY_LAST_CLEAN_TIME, -1);
    }

}
