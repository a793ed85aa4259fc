package com.zennora.data.open;

import android.util.Log;

/**
 * Normal mode: only errors go to logcat.
 */
class DefaultStrategy extends DebugStrategy {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.ERROR;
    }
}
