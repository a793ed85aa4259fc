package com.zennora.data.open;

import android.content.Context;
import android.util.Log;

import com.zennora.open.crash.LogRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * A tree that hands each logged error (Logger.e, error, exception, report, logError) to onError,
 * stamped with the time it was logged.
 */
abstract class ErrorCollector extends LogRouter.LogTree {

    private final Context context;

    ErrorCollector(Context context) {
        this.context = context;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= Log.ERROR;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        onError(context, new ErrorInfo(System.currentTimeMillis(), message));
    }

    protected abstract void onError(Context context, ErrorInfo errorInfo);

    static class ErrorInfo {
        final long timestamp;
        // the message, followed by the stack trace when a Throwable was logged
        final String message;

        ErrorInfo(long timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }

        Map<String, String> toMap() {
            Map<String, String> map = new HashMap<>(1);
            map.put("msg", message);
            return map;
        }
    }
}
