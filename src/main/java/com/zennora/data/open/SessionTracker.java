/*
 * Holds the current session's id and its summed foreground time in one lazily created singleton,
 * whose methods all synchronize on it. track starts a new session from a sessions event. onResume
 * stamps a start time, and onPause adds the span since then and logs the total.
 */
package com.zennora.data.open;

import android.content.Context;

/**
 * Follows the current session: which "sessions" event started it and how long its pages have
 * been in the foreground, logged at each pause.
 */
final class SessionTracker {

    private static volatile SessionTracker instance;

    private String sessionId;
    /**
     * -1 means no resume is pending, so an onPause without a prior onResume adds nothing.
     */
    private long resumeTime = -1;
    private long foregroundTime;

    static SessionTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker();
                }
            }
        }
        return instance;
    }

    synchronized void track(AnalyticsEvent sessionEvent) {
        if (!sessionEvent.isSessionsEvent()) {
            return;
        }
        sessionId = sessionEvent.sessionId;
        foregroundTime = 0;
        Logger.d("session[%s] started at[%s]", sessionId, sessionEvent.timestamp);
    }

    synchronized void onResume() {
        resumeTime = System.currentTimeMillis();
    }

    synchronized void onPause() {
        if (resumeTime == -1) {
            return;
        }
        // Resumed at 1000 and paused at 4000 adds 3000 ms. track does not clear resumeTime, so a
        // span begun before a new session counts toward that session.
        foregroundTime += System.currentTimeMillis() - resumeTime;
        resumeTime = -1;
        Logger.d("session[%s] foreground time[%s]", sessionId, foregroundTime);
    }
}
