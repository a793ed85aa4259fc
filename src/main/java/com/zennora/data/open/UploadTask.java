/*
 * Drains EventStore in batches: it loads a batch, uploads it and removes it, then repeats. When
 * the store is empty, the listener is told true. When an upload fails, the loop stops, that batch
 * stays stored and the listener is told false.
 */
package com.zennora.data.open;

import android.content.Context;

import java.util.List;

public class UploadTask extends Task {
    private EventStore eventStore;
    private DrainListener listener;
    private Context context;

    public UploadTask(EventStore eventStore, DrainListener listener, Context context) {
        this.eventStore = eventStore;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void execute() {
        drainQueue();
    }

    private void drainQueue() {
        while (true) {
            List<AnalyticsEvent> events = eventStore.loadEvents(context);
            // A null batch is treated as an empty store.
            if (events == null || events.size() == 0) {
                if (listener != null) {
                    listener.onDrainFinished(true);
                }
                return;
            }

            if (!EventUploader.sendEvents(events, context, true)) {
                break;
            }

            // Events are removed only after a successful upload, so a failed batch is sent again
            // on the next drain.
            eventStore.removeEvents(context, events);
        }

        if (listener != null) {
            listener.onDrainFinished(false);
        }
    }

    interface DrainListener {
        void onDrainFinished(boolean flush);
    }
}
