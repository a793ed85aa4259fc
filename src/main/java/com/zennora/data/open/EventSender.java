package com.zennora.data.open;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends single events straight away on a cached thread pool, bypassing EventStore. An optional
 * SendCallback receives the outcome, and the upload itself goes through EventUploader.sendEvents.
 */
public class EventSender {

    public interface SendCallback {
        void onSent(boolean success);
    }

    private static volatile ExecutorService executor;

    public static void sendEvent(AnalyticsEvent event, Context context) {
        sendEvent(event, context, null);
    }

    /**
     * The callback gets false if the upload throws, in which case the exception is rethrown on the
     * pool thread. It also gets false if submitting the task fails. Otherwise it gets the upload's
     * result.
     */
    static void sendEvent(final AnalyticsEvent event, final Context context, final SendCallback callback) {
        try {
            //立即发送模式：sendEvent接口，采用此条发送路径。
            submitTask(new Task() {
                @Override
                public void execute() {
                    boolean success;
                    try {
                        success = EventUploader.sendEvents(java.util.Collections.singletonList(event), context, false);
                    } catch (Throwable e) {
                        if (callback != null) {
                            callback.onSent(false);
                        }
                        throw e;
                    }
                    if (callback != null) {
                        callback.onSent(success);
                    }
                    // Events that Utils.isSilentEvent marks are uploaded without this log line.
                    if (!Utils.isSilentEvent(event.funId)) {
                        Logger.info("upload event[funId = %s, ext = %s, channel = %s], success[%s]",
                                event.funId, event.extJson, event.channelId, success);
                    }
                }
            });
        } catch (Throwable e) {
            if (callback != null) {
                callback.onSent(false);
            }
        }
    }

    /**
     * The pool is created lazily and replaced if it has been shut down; the lock used is
     * TaskExecutor.class. A cached pool starts a new thread when none is idle.
     */
    private static void submitTask(Task task) {
        if (executor == null || executor.isShutdown()) {
            synchronized (TaskExecutor.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }

        executor.execute(task);
    }
}
