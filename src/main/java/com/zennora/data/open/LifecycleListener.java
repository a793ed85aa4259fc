/*
 * Declares callbacks for pages starting and ending, for the app moving between foreground and
 * background, for sessions, and for the periodic flush and timer ticks, each with an empty default
 * body. The two onSessionEvent overloads are told apart by their parameter types: one takes a
 * page's name and hash, the other two timestamps and a count.
 */
package com.zennora.data.open;

/**
 * What AppStateMonitor reports. Listeners override only the calls they need.
 */
interface LifecycleListener {

    default void onActivityStart(String activity, int activityHash, long startTime) {
    }

    default void onActivityEnd(String activity, int activityHash, long startTime, long endTime, long duration) {
    }

    default void onFirstActivityStart(String sessionId, int sessionIndex, long activityStartTime) {
    }

    default void onForeground(long foregroundTime, boolean freshOne) {
    }

    default void onBackground(long foregroundTime, long backgroundTime, long foregroundDuration) {
    }

    default void onActivityDestroy(String sessionId, int sessionIndex) {
    }

    default void onStateChange(long timestamp, boolean foreground) {
    }

    default void onSessionEvent(String activity, int activityHash) {
    }

    default void onSessionEvent(long curTs, long lastTs, long generalSessionCount) {
    }

    default void onActivityEvent(String sessionId, int sessionIndex, long curTs, long lastTs, long generalActCount) {
    }

    default void onFlushTick(long lastFlushTime, long tickTime, long timeInterval) {
    }

    default void onTimerTick(long lastActiveTime, long tickTime, long delta) {
    }
}
