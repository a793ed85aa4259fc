package com.zennora.data.open;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton that records analytics events in the main process only. Each event is
 * either saved to EventStore or, when debugging is on or storage is full, sent at once through
 * EventSender. getCount, getMaxCount and getMaxDelay report the stored count, a limit of 10 and
 * the send interval. onTrigger starts an UploadTask that drains the store and calls back
 * onDrainFinished, which records the upload time and, after a full drain, re-measures storage.
 */
final public class EventRecorder implements Countable, Delayable, Trigger, UploadTask.DrainListener {

    /**
     * This stays -1 until the first drain finishes, whether it succeeded or not.
     */
    private volatile long lastUploadTime = -1;
    private EventStore eventStore;
    private AtomicBoolean firstEvent = new AtomicBoolean(true);
    /**
     * Written only by the background check, so a read may lag behind the latest saves.
     */
    private AtomicBoolean storageFull = new AtomicBoolean(false);

    // Singlton
    private static volatile EventRecorder instance;

    private Context mContext;

    private EventRecorder(Context context) {
        // Only the first caller's context is kept, because later getInstance calls return the
        // existing instance.
        mContext = context;
        eventStore = EventStore.getInstance();
    }

    public static EventRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (EventRecorder.class) {
                if (instance == null) {
                    instance = new EventRecorder(context);
                }
            }
        }
        return instance;
    }

    public void recordEvent(String funId, Map<String, String> params, String sessionId, long timestamp) {
        if (!NetworkUtils.isMainProcess(mContext)) {
            Logger.warn("must not save event on sub process");
            return;
        }

        Map<String, String> ext = params;
        // getAndSet lets exactly one event per process, even across threads, carry isBoot.
        if (firstEvent.getAndSet(false)) {
            if (params == null) {
                ext = new HashMap<String, String>();
            }
            // When params is non-null, this writes into the caller's own map.
            ext.put("isBoot", "1");
        }

        final AnalyticsEvent event = new AnalyticsEvent(mContext, funId, ext, timestamp, SequenceStore.getInstance().nextInsertSeq(mContext), sessionId);
        // Once storage is full, events skip the store, are tagged $se=2 and are uploaded
        // immediately.
        if (storageFull.get()) {
            event.putExt("$se", "2");
            EventSender.sendEvent(event, mContext);
            return;
        }
        if (SdkConfig.debugEnabled) {
            // 开启调试开关事件不保存直接上传
            EventSender.sendEvent(event, mContext);
        } else {
            eventStore.saveEvent(mContext, event);
            refreshStorageState();
        }
    }

    // 刷新空间状态
    private void refreshStorageState() {
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                // The threshold is 100 * 1024 * 1024 = 104,857,600 stored bytes (database and backups).
                storageFull.set(StorageUtils.getStorageSize(mContext, "wkagent_ce_2.db") >= 100 * 1024 * 1024);
            }
        });
    }

    @Override
    public void onTrigger(Context context, String policy, int type) {
        // policy and type are not used, and each trigger submits a new drain.
        TaskExecutor.execute(new UploadTask(eventStore, this, mContext));
    }

    @Override
    public long getLastTime() {
        return lastUploadTime;
    }

    @Override
    public void onDrainFinished(boolean flush) {
        lastUploadTime = System.currentTimeMillis();
        // 队列清空后，检查空间状态
        if (flush) {
            refreshStorageState();
        }
    }

    @Override
    public long getMaxDelay() {
        return SdkConfig.getSendInterval();
    }

    @Override
    public int getCount() {
        return eventStore.countEvents(mContext);
    }

    @Override
    public int getMaxCount() {
        return 10;
    }
}
