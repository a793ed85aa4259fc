package com.zennora.data.open;

import android.util.Log;

/**
 * Modes 2 and 3: info (uploads, warnings) and errors go to logcat, debug messages do not.
 */
class BatchStrategy extends DebugStrategy {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.INFO;
    }
}
