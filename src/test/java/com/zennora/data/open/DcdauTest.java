package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import standin.CollectionServer;

/** The hourly dcdau report from the process start; then its hour and process rules. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test sees this JVM's process start
public class DcdauTest {

    @BeforeClass
    public static void serverBeforeTheProcessStarts() throws Exception {
        // The rule goes by the clock's hour: the class runs inside one hour.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.add(Calendar.HOUR_OF_DAY, 1);
        // If less than 120,000 ms remain in the hour, the class sleeps until one second past the
        // next hour. For example, at 10:58:30 there are 90 s left, so it sleeps 91 s and starts at
        // 11:00:01.
        long left = next.getTimeInMillis() - System.currentTimeMillis();
        if (left < 120_000) {
            Thread.sleep(left + 1000);
        }
        standin.StandInServer.start();
    }

    private static long dcdaus() {
        // Counts every dcdau received, so that a duplicate report would show up.
        return CollectionServer.events().stream().filter(e -> "dcdau".equals(e.funId)).count();
    }

    @Test
    public void a_processStartReportsOnceThatHour() throws Exception {
        CollectionServer.Event report = Sdk.received("dcdau");
        // The start-up report carries isBoot and rt as "1", the current net mode, and the channel
        // as rb. It has no sub, since this is the main process.
        assertEquals("1", report.ext.getString("isBoot"));
        assertEquals("1", report.ext.getString("rt"));
        assertEquals(NetworkUtils.getNetMode(Sdk.app()), report.ext.getString("netmode"));
        assertEquals(AppInfo.of(Sdk.app()).getChannel(), report.ext.getString("rb"));
        assertFalse(report.ext.has("sub"));
        DcdauRecorder recorder = DcdauRecorder.getInstance();
        long sent = report.json.getLong("cts");
        // Waiting until the send time is saved ensures the hour counts as reported before the next
        // trigger.
        Sdk.await("the report time kept", () -> recorder.readLastReportTime() >= sent);

        long before = recorder.getLastTime();
        Sdk.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcast does reach the recorder, because its last time moves, yet after 300 ms
        // there is still only one report this hour.
        Sdk.await("USER_PRESENT reaching the recorder", () -> recorder.getLastTime() > before);
        Thread.sleep(300);
        assertEquals(1, dcdaus());
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        return new ActivityManager.RunningAppProcessInfo(name, pid, null);
    }

    @Test
    public void b_anHourChangeOrAFailureAllowsAnotherAndOnlyOneProcessSends() throws Exception {
        DcdauRecorder recorder = DcdauRecorder.getInstance();
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        long lastHour = hour.getTimeInMillis() - 1; // hh:59:59.999 of the hour before
        Sdk.server();

        // A saved time one millisecond before this hour makes the current hour count as
        // unreported.
        recorder.saveLastReportTime(lastHour);
        // With the server answering 500, the wait ends once two requests have arrived: the first
        // attempt and one retry.
        CollectionServer.refuse(500, "down");
        recorder.onTrigger(Sdk.app(), "SCREEN_ON", -1);
        Sdk.await("a refused report and its retry", () -> CollectionServer.requests() == 2);
        CollectionServer.refuse(0, null);
        Sdk.await("the report again", () -> {
            recorder.onTrigger(Sdk.app(), "SCREEN_ON", -1); // skipped while one is in flight
            return dcdaus() > 0;
        });
        Thread.sleep(300);
        // Triggers that come after the success in the same hour must not send another report.
        recorder.onTrigger(Sdk.app(), "SCREEN_ON", -1);
        Thread.sleep(300);
        assertEquals("once in the new hour", 1, dcdaus());
        assertFalse("isBoot only until the first success", Sdk.received("dcdau").ext.has("isBoot"));
        assertTrue(recorder.readLastReportTime() > lastHour);

        Field mainProcess = NetworkUtils.class.getDeclaredField("mainProcess");
        mainProcess.setAccessible(true);
        // Clears the private static flag, so the recorder acts as a sub-process; the finally block
        // sets it back for later tests.
        mainProcess.set(null, false);
        try {
            String pkg = Sdk.app().getPackageName();
            ActivityManager am = (ActivityManager) Sdk.app().getSystemService(Context.ACTIVITY_SERVICE);
            // The main process and a ":remote" one are both listed, so the sub-process must leave
            // the report to the main process.
            shadowOf(am).setProcesses(Arrays.asList(process(pkg, 1200), process(pkg + ":remote", 1201)));
            recorder.saveLastReportTime(lastHour);
            CollectionServer.clear();
            recorder.onTrigger(Sdk.app(), "SCREEN_ON", -1);
            Thread.sleep(500);
            assertEquals("the main process reports, not a sub-process", 0, CollectionServer.requests());

            // With only the sub-process listed, it reports the hour itself, marked sub "1".
            shadowOf(am).setProcesses(Arrays.asList(process(pkg + ":remote", 1201)));
            recorder.onTrigger(Sdk.app(), "SCREEN_ON", -1);
            assertEquals("1", Sdk.received("dcdau").ext.getString("sub"));
        } finally {
            mainProcess.set(null, true);
        }
    }
}
