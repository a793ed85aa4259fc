package com.zennora.data.open;

import android.util.Log;

import com.zennora.open.crash.LogRouter;

/**
 * Debug mode: every message goes to logcat, under the tag "WKData" unless one is given.
 */
class DebugStrategy extends LogRouter.LogTree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, tag == null ? "WKData" : tag, message);
    }
}
