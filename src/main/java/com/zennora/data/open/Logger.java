package com.zennora.data.open;

import android.util.Log;

import com.zennora.open.crash.LogRouter;

import java.util.Arrays;

/**
 * The SDK's face of LogRouter. Debug-level calls (d, debug, trace, verbose, log) go out as
 * verbose, warnings as info, and errors (e, error, exception, report, logError) as error, which
 * an ErrorCollector turns into events. SdkConfig.applyMode picks the trees with register/reset.
 */
final class Logger {

    private Logger() {
    }

    static void register(LogRouter.LogTree tree) {
        LogRouter.plant(tree);
    }

    static void reset() {
        LogRouter.uprootAll();
    }

    static void d(String message, Object... args) {
        LogRouter.verbose(message, args);
    }

    static void d(Throwable t, String message, Object... args) {
        LogRouter.verbose(message + "\n%s", withStackTrace(args, t));
    }

    static void info(String message, Object... args) {
        LogRouter.info(message, args);
    }

    static void info(Throwable t, String message, Object... args) {
        LogRouter.info(message + "\n%s", withStackTrace(args, t));
    }

    static void warn(String message, Object... args) {
        LogRouter.info(message, args);
    }

    static void warn(String message, Throwable t) {
        info(t, message);
    }

    static void warn(Throwable t) {
        LogRouter.info(Log.getStackTraceString(t));
    }

    static void warn(Throwable t, String message, Object... args) {
        info(t, message, args);
    }

    static void error(Throwable t) {
        LogRouter.error(t);
    }

    static void error(Throwable t, String message, Object... args) {
        LogRouter.error(t, message, args);
    }

    // WKData's form, tag first as with android.util.Log; the trees log under their own tag
    static void error(String tag, String message) {
        LogRouter.error(null, message);
    }

    // the stack trace goes in as the last format argument, after the caller's own
    private static Object[] withStackTrace(Object[] args, Throwable t) {
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = Log.getStackTraceString(t);
        return all;
    }
}
