/*
 * Turns device events and timers into named policy strings and forwards them to TriggerRunner.
 * Screen, unlock and connectivity broadcasts and messages on a private background Handler thread
 * end in dispatch, which hands the work to a single-thread executor so dispatches run one at a
 * time in the order submitted. The Handler thread drives delayed events: message 1 is the
 * recurring MAX_DELAY tick, 2 follows the first activity start by 3 seconds, and 3 follows
 * screen-on by 3 seconds.
 */
package com.zennora.data.open;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TriggerDispatcher {
    private final ExecutorService executor;
    private BroadcastReceiver receiver;
    private final AppStateMonitor appStateMonitor;
    private final CrashHandler crashHandler;
    private final TriggerRunner triggerRunner;
    private Handler handler;

    TriggerDispatcher(Application application, Map<Trigger, Set<String>> triggerPolicies) {
        executor = Executors.newSingleThreadExecutor();
        // The receiver uses handler, which is assigned later in this constructor; the receiver is
        // only registered at the end, after handler exists, so it never sees a null handler.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        dispatch("SCREEN_OFF");
                    } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        dispatch("SCREEN_ON");
                        // Schedules message 3, which dispatches SCREEN_ON_3_SECONDS about 3000 ms
                        // later on the handler thread.
                        handler.sendEmptyMessageDelayed(3, 3000L);
                    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                        dispatch("USER_PRESENT");
                    } else {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService
                                    (Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                            // With no active network, or one not yet connected, nothing is
                            // dispatched.
                            if (networkInfo == null || !networkInfo.isConnected()) {
                                return;
                            }
                            // Wi-Fi and mobile each send their own policy plus the shared
                            // NETWORK_CONNECT, e.g. a Wi-Fi link dispatches WIFI_CONNECT and
                            // NETWORK_CONNECT; any other network type dispatches nothing.
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                dispatch("WIFI_CONNECT", "NETWORK_CONNECT");
                            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                dispatch("MOBILE_CONNECT", "NETWORK_CONNECT");
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        };
        AppStateMonitor.init(application);
        appStateMonitor = AppStateMonitor.getInstance();
        // LifecycleRecorder and CrashHandler get this dispatcher before triggerRunner is assigned
        // below, and dispatch drops events while triggerRunner is null.
        appStateMonitor.addListener(new LifecycleRecorder(this));
        crashHandler = new CrashHandler(this);

        Context context = application.getApplicationContext();
        triggerRunner = new TriggerRunner(context, triggerPolicies);

        // A dedicated background looper thread holds the delayed messages, so the timers run off
        // the main thread.
        HandlerThread thread = new HandlerThread("com.zennora.open.data.trigger", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (triggerRunner == null) {
                    return;
                }
                if (msg.what == 2) {
                    dispatch("START_DELAY_3_SECONDS");
                } else if (msg.what == 3) {
                    dispatch("SCREEN_ON_3_SECONDS");
                } else {
                    // periodic MAX_DELAY tick, rescheduled each time
                    try {
                        // Any message number other than 2 and 3 is treated as the tick;
                        // batchInterval is read again on each reschedule, so a changed value
                        // applies from the next tick.
                        dispatch("MAX_DELAY");
                        sendEmptyMessageDelayed(1, SdkSettings.batchInterval);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            }
        };
        // The first MAX_DELAY tick comes one full batchInterval after construction, not
        // immediately.
        handler.sendEmptyMessageDelayed(1, SdkSettings.batchInterval);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        context.registerReceiver(receiver, filter);
    }

    /**
     * type is passed to each fired trigger; the names are copied into a set on the executor
     * thread, so repeats collapse, e.g. MAX_DELAY given twice is tried once.
     */
    public void dispatch(final int type, final String... policies) {
        if (triggerRunner != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Set<String> policySet = new HashSet<>();
                        policySet.addAll(Arrays.asList(policies));
                        triggerRunner.dispatch(type, policySet);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * Event-driven dispatches carry type -1.
     */
    public void dispatch(String... policies) {
        dispatch(-1, policies);
    }

    void onFirstActivityStart() {
        dispatch("FIRST_ACTIVITY_START");
        // Schedules message 2, which dispatches START_DELAY_3_SECONDS about 3000 ms later.
        handler.sendEmptyMessageDelayed(2, 3000L);
    }

}
