package com.zennora.data.open;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the activity lifecycle into LifecycleListener calls: an activity starts on resume and ends
 * on pause, the app is in the foreground while any activity is started, and each stay in the
 * foreground is a session whose first activity start is reported. Callbacks come on the main
 * thread, and listeners are called there.
 */
final class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Long> resumeTimes = new HashMap<>();
    private boolean registered = false;
    private int startedCount = 0;
    private long foregroundTime;
    private String sessionId;
    private int sessionIndex = 0;

    /**
     * Registers for the application's activity callbacks once; later calls do nothing.
     */
    static synchronized void init(Application application) {
        if (!INSTANCE.registered) {
            application.registerActivityLifecycleCallbacks(INSTANCE);
            INSTANCE.registered = true;
        }
    }

    static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ > 0) {
            return;
        }
        // 0 -> 1 started activities: the app comes to the foreground and a new session begins.
        long now = System.currentTimeMillis();
        boolean freshOne = sessionIndex == 0;
        sessionIndex++;
        sessionId = UUID.randomUUID().toString().replace("-", "");
        foregroundTime = now;
        for (LifecycleListener listener : listeners) {
            listener.onForeground(now, freshOne);
            listener.onFirstActivityStart(sessionId, sessionIndex, now);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        long now = System.currentTimeMillis();
        resumeTimes.put(activity.hashCode(), now);
        for (LifecycleListener listener : listeners) {
            listener.onActivityStart(activity.getClass().getName(), activity.hashCode(), now);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        long now = System.currentTimeMillis();
        Long startTime = resumeTimes.remove(activity.hashCode());
        long start = startTime == null ? now : startTime;
        for (LifecycleListener listener : listeners) {
            listener.onActivityEnd(activity.getClass().getName(), activity.hashCode(), start, now, now - start);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount == 0 || --startedCount > 0) {
            return;
        }
        long now = System.currentTimeMillis();
        for (LifecycleListener listener : listeners) {
            listener.onBackground(foregroundTime, now, now - foregroundTime);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onActivityDestroy(sessionId, sessionIndex);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
