/*
 * Turns application lifecycle callbacks into named triggers on a TriggerDispatcher
 * ("APP_FOREGROUND", "APP_BACKGROUND" and "ACTIVITY_DESTROY") and forwards onFirstActivityStart
 * while a flag is unset. Every handler logs and swallows its exceptions so they never reach the
 * caller; session and activity count events are ignored.
 */
package com.zennora.data.open;

import java.util.concurrent.atomic.AtomicBoolean;

class LifecycleRecorder implements LifecycleListener {

    private TriggerDispatcher dispatcher;

    /**
     * Set on the first onFirstActivityStart and never cleared, so this instance does not forward
     * later first-activity starts.
     */
    private AtomicBoolean foregroundFlag = new AtomicBoolean(false);

    LifecycleRecorder(TriggerDispatcher dispatcher) {

        this.dispatcher = dispatcher;

    }

    @Override
    public void onForeground(long foregroundTime, boolean freshOne) {

        try {
            dispatcher.dispatch(new String[]{"APP_FOREGROUND"});
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    @Override
    public void onBackground(long foregroundTime, long backgroundTime, long foregroundDuration) {

        try {
            dispatcher.dispatch(new String[]{"APP_BACKGROUND"});
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    @Override
    public void onFirstActivityStart(String sessionId, int sessionIndex, long activityStartTime) {

        try {

            if (!foregroundFlag.get()) {

                foregroundFlag.set(true);

                dispatcher.onFirstActivityStart();
            }

        } catch (Throwable e) {
            Logger.error(e);
        }


    }

    @Override
    public void onSessionEvent(long curTs, long lastTs, long generalSessionCount) {

    }

    @Override
    public void onActivityEvent(String sessionId, int sessionIndex, long curTs, long lastTs, long generalActCount) {

    }

    @Override
    public void onActivityDestroy(String sessionId, int sessionIndex) {

        try {
            dispatcher.dispatch(new String[]{"ACTIVITY_DESTROY"});
        } catch (Throwable e) {
            Logger.error(e);
        }

    }
}
