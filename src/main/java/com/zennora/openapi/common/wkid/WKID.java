package com.zennora.openapi.common.wkid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's device id: made on first use and kept in SharedPreferences, so it stays the same
 * across launches until the app's data is cleared.
 */
public class WKID {

    private static final WKID INSTANCE = new WKID();

    private String id;

    public static WKID getInstance() {
        return INSTANCE;
    }

    public synchronized String get(Context context) {
        if (id == null) {
            SharedPreferences prefs = context.getSharedPreferences("__wk_id", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("id", id).commit();
            }
        }
        return id;
    }
}
