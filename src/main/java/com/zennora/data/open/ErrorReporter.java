package com.zennora.data.open;

import android.content.Context;

public class ErrorReporter extends ErrorCollector {

    public ErrorReporter(Context context) {
        super(context);
    }

    @Override
    protected void onError(Context context, ErrorCollector.ErrorInfo errorInfo) {
        EventTracker.track("$error", errorInfo.toMap(), errorInfo.timestamp, -1);
    }

}
