package com.zennora.data.open;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A process-wide event store. Writes run one at a time on a single background thread, in the order
 * they were submitted.
 */
public final class EventStore {
    private static final EventStore INSTANCE = new EventStore();

    private volatile DatabaseManager database;
    private static volatile ExecutorService executor;

    public static EventStore getInstance() {
        return INSTANCE;
    }

    private static void submitTask(Task task) {
        try {
            // Double-checked on a volatile field. A shut-down executor is replaced rather than
            // rejecting new work.
            if (executor == null || executor.isShutdown()) {
                synchronized (EventStore.class){
                    if (executor == null || executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }
            executor.execute(task);
        } catch (Throwable e) {
            Logger.warn(e);
        }
    }

    private EventStore() {
        new AnalyticsEvent();
    }

    /**
     * Lazily opens the database once, with double-checked locking on the volatile field.
     */
    private DatabaseManager getDatabase(Context context) {
        if (database == null) {
            synchronized (EventStore.class) {
                if (database == null) {
                    database = new DatabaseManager(context, "wkagent_ce_2.db", new DbConfig());
                }
            }
        }
        return database;
    }

    public void saveEvent(final Context context, final AnalyticsEvent event) {
        // Added on the caller's thread, before queuing, so the stored row already carries "rb".
        event.putExt("rb", AppInfo.of(context).getChannel());
        submitTask(new Task() {
            @Override
            public void execute() {
                int result = getDatabase(context).insert(event);
                Logger.d("save custom event[%s], result[%d]", event, result);
                //保存失败，直接发送
                if (result == -1) {
                    // "$se" marks an event sent directly because storing it failed.
                    event.putExt("$se", "1");
                    EventSender.sendEvent(event, context);
                }
            }
        });
    }

    public List<AnalyticsEvent> loadEvents(Context context) {
        // Returns at most 20 events, ordered by the "_d" (sequence) column.
        return getDatabase(context).query(AnalyticsEvent.class, "1", "_d", 20);
    }

    public int countEvents(Context context) {
        return getDatabase(context).count(AnalyticsEvent.class, null);
    }

    public void removeEvents(Context context, List<AnalyticsEvent> events) {
        if (events == null || events.size() == 0) {
            return;
        }
        getDatabase(context).delete(events);
    }
}
