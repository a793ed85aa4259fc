/*
 * Checks the SDK's logging in debug mode. A logged error, here from getSDKDeviceId(null), is
 * expected to reach the server as $error. An uncaught exception on a thread is expected to fire
 * the APP_CRASH trigger. LogRouter is expected to pass each message to every planted tree,
 * including the SDK's logcat tree under tag WKData, until switching the mode removes the trees.
 */
package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.zennora.open.crash.LogRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logged errors and crashes, and the log router's trees. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

    @Test
    public void loggedErrorsBecomeErrorEventsAndACrashDispatchesAppCrash() throws Exception {
        Sdk.server();
        // Debug mode goes on for the error path and off again in finally, so later tests start
        // outside it.
        WKData.setDebugMode(true);
        try {
            WKData.getSDKDeviceId(null);
            assertTrue(Sdk.received("$error").ext.getString("msg").contains("getSDKDeviceId context is null"));
        } finally {
            WKData.setDebugMode(false);
        }

        List<String> fired = new CopyOnWriteArrayList<>();
        // Collects each policy the trigger manager fires for APP_CRASH.
        TriggerManager.getInstance().register((context, policy, type) -> fired.add(policy), "APP_CRASH");
        Thread crashing = new Thread(() -> {
            // The thread has no handler of its own, so the exception goes to the process's default
            // uncaught-exception handler.
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        Sdk.await("APP_CRASH", () -> fired.contains("APP_CRASH"));
    }

    @Test
    public void messagesReachEveryPlantedTreeUntilTheSdkUprootsThem() {
        List<String> mine = new CopyOnWriteArrayList<>();
        WKData.setDebugMode(true); // the SDK plants its logcat tree and its ErrorReporter
        try {
            LogRouter.plant(new LogRouter.LogTree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                    mine.add(message);
                }
            });
            LogRouter.info("pay step %s", 3);
            assertEquals(List.of("pay step 3"), mine);
            // The newest WKData log entry must be the same message, at INFO level.
            ShadowLog.LogItem item = ShadowLog.getLogsForTag("WKData").get(ShadowLog.getLogsForTag("WKData").size() - 1);
            assertEquals(Log.INFO, item.type);
            assertEquals("pay step 3", item.msg);
        } finally {
            WKData.setDebugMode(false); // a new mode uproots every tree and plants its own
        }
        LogRouter.info("not for mine");
        // The count stays at one: mine still holds only "pay step 3", because switching the mode
        // removed the custom tree.
        assertEquals(1, mine.size());
    }
}
