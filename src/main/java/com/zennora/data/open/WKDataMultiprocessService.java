/*
 * A bound service whose binder receives page and event calls from other processes. It queues each
 * call on TaskExecutor into the same EventTracker that WKData uses in this process.
 */
package com.zennora.data.open;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public class WKDataMultiprocessService extends Service {

    /**
     * Occurrence times come from the remote caller rather than being taken here, so queued work
     * keeps the original time.
     */
    private final IBinder binder = new IWKDataService.Stub() {

        @Override
        public void onPageStart(final String pageName, final int activityHash, final long occurTime) {
            TaskExecutor.execute(new Task() {
                @Override
                public void execute() {
                    // Passes true as the last argument, unlike the local WKData page calls, which
                    // go through trackPageStart and trackPageEnd.
                    WKData.getTracker().onPageStart(pageName, activityHash, occurTime, true);
                }
            });
        }

        @Override
        public void onPageEnd(final String pageName, final int activityHash, final long occurTime,
                final long duration) {
            TaskExecutor.execute(new Task() {
                @Override
                public void execute() {
                    WKData.getTracker().onPageEnd(pageName, activityHash, occurTime, duration, true);
                }
            });
        }

        @Override
        public void onEvent(final boolean encryptId, final String funId,
                final Map attributes, final long occurTime, final long duration) {
            TaskExecutor.execute(new Task() {
                @Override
                public void execute() {
                    // attributes arrives as a raw Map from the interface and is passed on as
                    // received.
                    WKData.getTracker().onEvent(encryptId, funId, attributes,
                            occurTime, duration);
                }
            });
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
