package com.zennora.data.open;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns lifecycle callbacks into trigger names on the dispatcher. Errors from dispatch are logged
 * and never reach the lifecycle source.
 */
class LifecycleRecorder implements LifecycleListener {

    private TriggerDispatcher recorder;

    private AtomicBoolean foregroundFlag = new AtomicBoolean(false);

    LifecycleRecorder(TriggerDispatcher recorder) {

        this.recorder = recorder;

    }

    @Override
    public void onForeground(long sTime, boolean freshOne) {

        try {
            recorder.dispatch(new String[]{"APP_FOREGROUND"});
        } catch (Throwable e) {
            Logger.exception(e);
        }

    }

    @Override
    public void onBackground(long sTime, long fBackgroundTime, long fForegroundDuration) {

        try {
            recorder.dispatch(new String[]{"APP_BACKGROUND"});
        } catch (Throwable e) {
            Logger.exception(e);
        }

    }

    @Override
    public void onFirstActivityStart(String sessionId, int sessionIndex, long activityStartTime) {

        try {

            // Forwards only the first call per recorder instance; later calls do nothing.
            if (!foregroundFlag.get()) {

                foregroundFlag.set(true);

                recorder.onFirstActivityStart();
            }

        } catch (Throwable e) {
            Logger.exception(e);
        }


    }

    /**
     * Session and activity events dispatch no trigger.
     */
    @Override
    public void onSessionEvent(long curTs, long lastTs, long generalSessionCount) {

    }

    @Override
    public void onActivityEvent(String sessionId, int sessionIndex, long curTs, long lastTs, long generalActCount) {

    }

    @Override
    public void onActivityDestroy(String sessionId, int sessionIndex) {

        try {
            recorder.dispatch(new String[]{"ACTIVITY_DESTROY"});
        } catch (Throwable e) {
            Logger.exception(e);
        }

    }
}
