/*
 * Forwards page and custom events from a secondary process to the main process through
 * IWKDataService, bound from WKDataMultiprocessService. Each call is queued on a single-thread
 * executor and runs bindAndRun. bindAndRun reuses the bound interface, or binds and runs the task
 * in onServiceConnected. A fair one-permit semaphore serialises binding. The permit taken before
 * binding is released only when the connection arrives or the bind fails, so later tasks wait for
 * that bind instead of starting their own. init must run first, since tasks are dropped while
 * appContext is null.
 */
package com.zennora.data.open;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

class RemoteAgent {

    private IWKDataService remoteService = null;
    /**
     * One permit, held across the asynchronous bind, so only one bind is in flight at a time.
     */
    private final Semaphore bindSemaphore = new Semaphore(1, true);
    private ServiceConnection serviceConnection;
    /**
     * A single worker keeps forwarded calls in submission order and confines any blocking acquire
     * to that thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    Context appContext;
    private TriggerManager triggerManager;


    /**
     * Also registers RemoteCallback so activity start and end are forwarded. DcdauRecorder gets
     * the same trigger names as in the main process except ACTIVITY_DESTROY.
     */
    synchronized void init(Application application) {
        ConfigManager.getInstance().setContext(application);
        AppStateMonitor.init(application);
        AppStateMonitor.getInstance().addListener(new RemoteCallback());
        Logger.d("initWithContext context = %s", application);
        appContext = application;
        triggerManager = TriggerManager.getInstance();
        // A null task starts binding at init time, so the connection can be ready before the first
        // event arrives.
        runOnExecutor(null);
        if (SdkConfig.retryEnabled) {
            DcdauRecorder dcdauRecorder = DcdauRecorder.getInstance();
            dcdauRecorder.init(application);
            triggerManager.register(dcdauRecorder, "PROCESS_START", "MAX_DELAY", "USER_PRESENT", "NETWORK_CONNECT", "SCREEN_ON", "SCREEN_OFF", "APP_BACKGROUND");
        }
        triggerManager.init(application);

    }

    interface RemoteTask {
        void invoke(IWKDataService service) throws RemoteException;
    }

    private void remoteOnPageStart(final String activity, final int activityHash, final long timestamp) {
        if(TextUtils.isEmpty(activity)){
            return;
        }
        runOnExecutor(new RemoteTask() {
            @Override
            public void invoke(IWKDataService service) throws RemoteException {
                if (service == null) {
                    return;
                }
                service.onPageStart(activity, activityHash, timestamp);
            }
        });
    }

    private void remoteOnPageEnd(final String activity, final int activityHash, final long startTime, final long duration) {
        if(TextUtils.isEmpty(activity)){
            return;
        }
        runOnExecutor(new RemoteTask() {
            @Override
            public void invoke(IWKDataService service) throws RemoteException {
                if (service == null) {
                    return;
                }
                service.onPageEnd(activity, activityHash, startTime, duration);
            }
        });
    }

    public void remoteOnEvent(final boolean encryptId, final String eventId,final HashMap<String, String> attributes, final long startTime, final long duration) {
        runOnExecutor(new RemoteTask() {
            @Override
            public void invoke(IWKDataService service) throws RemoteException {
                if (service == null) {
                    return;
                }
                service.onEvent(encryptId,eventId,attributes,startTime,duration);
            }
        });
    }

    /**
     * Wrapping in Task means a RemoteException or any other error thrown by the task is logged
     * instead of escaping the executor thread.
     */
    private void runOnExecutor(final RemoteTask task) {
        executor.execute(new Task() {
            @Override
            public void execute() {
                bindAndRun(task);
            }
        });
    }

    /**
     * Every path releases the permit it acquired. It is released immediately when appContext is
     * null or a service is already bound. When a bind is started, release happens in the
     * connection callback or when bindService fails.
     */
    private void bindAndRun(final RemoteTask task) {
        try {
            // 绑定拿到远程服务是异步的，需要先加锁
            bindSemaphore.acquire();

            // appContext 为空时不处理后续事件
            if (appContext == null) {
                bindSemaphore.release();
                return;
            }

            // 已经拿到远程服务了，可以直接运行后续逻辑
            if (remoteService != null) {
                bindSemaphore.release();
                if (task != null) {
                    Logger.d("RemoteAgent invoke");
                    task.invoke(remoteService);
                }
                return;
            }

            // A new connection is created for each bind, and it captures only the task that
            // triggered that bind.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder binder) {
                    try {
                        Logger.d("RemoteAgent connection success");
                        remoteService = IWKDataService.Stub.asInterface(binder);
                        if (task != null) {
                            Logger.d("RemoteAgent invoke");
                            task.invoke(remoteService);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        // 只有上个远程服务绑定实例拿到，其他锁在等待的请求才会放行
                        bindSemaphore.release();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Clearing remoteService makes the next task bind again. The captured task is
                    // then invoked with null, and the tasks built here return early on null.
                    try {
                        Logger.d("RemoteAgent disconnect");
                        remoteService = null;
                        bindSemaphore.release();
                        if (task != null) {
                            task.invoke(null);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        bindSemaphore.release();
                    }
                }
            };
            Intent serviceIntent = new Intent(appContext, WKDataMultiprocessService.class);
            boolean ret = appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // When bindService returns false no callback will come, so the permit is released here
            // to keep the executor from waiting forever.
            if (!ret) {
                bindSemaphore.release();
            }
        } catch (Throwable e) {
            bindSemaphore.release();
        }
    }


    /**
     * Forwards only activity start and end to the main process; the tick, session and state
     * callbacks do nothing.
     */
    class RemoteCallback implements LifecycleListener {


        @Override
        public void onFlushTick(long lastFlushTime, long tickTime, long timeInterval) {

        }

        @Override
        public void onStateChange(long timestamp, boolean foreground) {

        }

        @Override
        public void onTimerTick(long lastActiveTime, long tickTime, long delta) {

        }

        @Override
        public void onActivityStart(String activity, int activityHash, long startTime) {
            remoteOnPageStart(activity, activityHash, startTime);
        }

        @Override
        public void onSessionEvent(String activity, int activityHash) {

        }

        @Override
        public void onActivityEnd(String activity, int activityHash, long startTime, long endTime, long duration) {
            remoteOnPageEnd(activity, activityHash, startTime, duration);
        }
    }

}
