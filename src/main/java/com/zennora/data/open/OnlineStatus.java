/*
 * Keeps the application context from init and asks ConnectivityManager on each isOnline call, so
 * the answer is never cached.
 */
package com.zennora.data.open;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network.
 */
final class OnlineStatus {

    private static final OnlineStatus INSTANCE = new OnlineStatus();

    /**
     * Null until init; until then, isOnline fails inside its try and answers false.
     */
    private Context context;

    static OnlineStatus getInstance() {
        return INSTANCE;
    }

    void init(Application application, boolean overSea) {
        // The application context outlives any page, so the static singleton can hold it.
        context = application.getApplicationContext();
    }

    boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }
}
