/*
 * Installs itself as the default uncaught-exception handler and remembers the one it replaced; on
 * a crash it dispatches an "APP_CRASH" trigger, then forwards the exception to that earlier
 * handler.
 */
package com.zennora.data.open;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    private TriggerDispatcher dispatcher;

    private Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(TriggerDispatcher dispatcher) {

        this.dispatcher = dispatcher;

        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();

        if (current == this) {

            return;

        }

        previousHandler = current;

        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // A dispatch failure is only logged, so the exception still reaches the earlier handler.
        try {
            dispatcher.dispatch(new String[]{"APP_CRASH"});
        } catch (Throwable x) {
            Logger.error(x);
        }

       // Forwarding is skipped when there was no earlier handler, or when that handler is again
       // the installed default.
       if (previousHandler != null && previousHandler != Thread.getDefaultUncaughtExceptionHandler()) {

           previousHandler.uncaughtException(t, e);

       }

    }

}
