/*
 * Sends a "dcdau" event at most once per clock hour. onTrigger checks the last successful report
 * time, which is stored in a file under the app's files directory. It also checks an in-flight
 * flag and whether this process should upload, then builds the event and hands it to EventSender.
 * The send callback clears the in-flight flag and, on success, saves the send time and clears the
 * boot flag. init must run first, because building the event and touching the file both use the
 * stored context.
 */
package com.zennora.data.open;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DcdauRecorder implements Delayable, Trigger {
    private static final DcdauRecorder INSTANCE = new DcdauRecorder();

    private Context context;
    private long lastTriggerTime = -1;
    /**
     * True until the first successful send of this instance, so only reports sent before that
     * carry isBoot=1.
     */
    private AtomicBoolean isBoot = new AtomicBoolean(true);
    /**
     * Set before sending and cleared only in the send callback, so triggers that arrive in the
     * meantime return early.
     */
    private AtomicBoolean isUploading = new AtomicBoolean(false);
    private boolean initialized = false;

    private DcdauRecorder() {
    }

    public static DcdauRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Later calls are ignored, so the first context passed is kept.
     */
    public void init(Context context) {
        if (initialized) {
            return;
        }
        this.context = context;
        initialized = true;
    }

    /**
     * Synchronized, so concurrent triggers run the checks one at a time. The send itself completes
     * later, through the callback.
     */
    @Override
    public synchronized void onTrigger(Context context, String policy, int type) {
        Logger.d("DCDAURecorder trigger: policy = %s", policy);
        // Recorded even when the report is skipped, so getLastTime reflects the last
        // trigger, not the last successful send.
        lastTriggerTime = System.currentTimeMillis();
        if (reportedWithinHour()) {
            Logger.d("DCDAURecorder already report dcdau last hour");
            return;
        }
        if (isUploading.get()) {
            Logger.d("DCDAURecorder is uploading return");
            return;
        }
        if (!canUploadFromProcess(context)) {
            return;
        }
        isUploading.set(true);
        EventSender.SendCallback callback = new EventSender.SendCallback() {
            @Override
            public void onSent(boolean success) {
                isUploading.set(false);
                if (success) {
                    isBoot.set(false);
                    saveLastReportTime(System.currentTimeMillis());
                }
            }
        };
        EventSender.sendEvent(buildReport(), this.context, callback);
    }

    /**
     * The main process may always upload. Another process may upload only if no running process
     * has the package name as its process name with a non-zero pid. When the process list cannot
     * be read, it uploads.
     */
    private boolean canUploadFromProcess(Context context) {
        if (NetworkUtils.isMainProcess(context)) {
            return true;
        }

        ActivityManager mActivityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager == null) {

            return true;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.size() == 0) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            boolean isInapp = context.getPackageName().equals(appProcess.processName)
                    && (appProcess.pid != 0);
            if (isInapp) {
                Logger.d("Sub process no need upload dcdau, when main process exists.");
                return false;
            }
        }
        return true;
    }

    /**
     * The event gets sequence 0 and no session id, so AnalyticsEvent.toJson omits both seq and
     * sid.
     */
    private AnalyticsEvent buildReport() {
        HashMap<String, String> map = new HashMap<>();
        map.put("netmode", NetworkUtils.getNetMode(context));
        map.put("rt", "1");
        map.put("rb", AppInfo.of(context).getChannel());
        if (!NetworkUtils.isMainProcess(context)) {
            map.put("sub", "1");
        }
        if (isBoot.get()) {
            map.put("isBoot", "1");
        }
        long currentTime = System.currentTimeMillis();
        return new AnalyticsEvent(context, "dcdau", map, currentTime, 0, null);
    }

    /**
     * Compares calendar fields in the default time zone, so this tests for the same clock hour,
     * not the last 60 minutes. A report at 10:59 does not block a trigger at 11:01, but a report
     * at 10:00 blocks triggers until 10:59. With no stored time it returns false.
     */
    private boolean reportedWithinHour() {
        long lastTs = readLastReportTime();
        if (lastTs == -1) {
            return false;
        }
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(System.currentTimeMillis());

        Calendar calendarLast = Calendar.getInstance();
        calendarLast.setTimeInMillis(lastTs);

        int yearNow = calendarNow.get(Calendar.YEAR);
        int yearLast = calendarLast.get(Calendar.YEAR);
        if (yearNow != yearLast) {
            return false;
        }

        int monthNow = calendarNow.get(Calendar.MONTH);
        int monthLast = calendarLast.get(Calendar.MONTH);
        if (monthNow != monthLast) {
            return false;
        }

        int dayNow = calendarNow.get(Calendar.DAY_OF_MONTH);
        int dayLast = calendarLast.get(Calendar.DAY_OF_MONTH);
        if (dayNow != dayLast) {
            return false;
        }

        int hourNow = calendarNow.get(Calendar.HOUR_OF_DAY);
        int hourLast = calendarLast.get(Calendar.HOUR_OF_DAY);
        if (hourNow != hourLast) {
            return false;
        }

        return true;
    }

    /**
     * Prefers the last trigger time held in memory. Before any trigger in this process, it falls
     * back to the stored report time, or -1.
     */
    @Override
    public synchronized long getLastTime() {
        if (lastTriggerTime != -1) {
            return lastTriggerTime;
        }
        return readLastReportTime();
    }

    @Override
    public synchronized long getMaxDelay() {
        return SdkConfig.getRetryInterval();
    }

    /**
     * Returns -1 when the file is missing, empty or not a number. The lock is released in finally
     * even if reading fails.
     */
    public synchronized long readLastReportTime() {
        String file = context.getFilesDir() + File.separator + "__wk_agent_dcdau";
        FileMutex fileMutex = new FileMutex(file);
        fileMutex.lock();
        long lastTime = -1;
        try {
            String times = FileIo.readText(file);
            if (!TextUtils.isEmpty(times)) {
                lastTime = Long.parseLong(times);
            }
        } catch (Throwable throwable) {
            Logger.error(throwable);
        } finally {
            fileMutex.release();
        }
        return lastTime;
    }

    /**
     * Write errors are only logged, and the lock is always released in finally.
     */
    public synchronized void saveLastReportTime(long time) {
        String file = context.getFilesDir() + File.separator + "__wk_agent_dcdau";
        FileMutex fileMutex = new FileMutex(file);
        fileMutex.lock();
        try {
            FileIo.writeText(file, String.valueOf(time));
        } catch (Throwable e) {
            Logger.error(e);
        } finally {
            fileMutex.release();
        }
    }
}
