/*
 * Runs delayed tasks on one shared pool of three minimum-priority threads, created on the first
 * schedule call. schedule cancels the given earlier future, interrupting it if running, before
 * queuing the new task. A caller that passes back the future it got last time therefore keeps only
 * its latest task pending.
 */
package com.zennora.data.open;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskScheduler {

    static class PriorityThreadFactory implements ThreadFactory {

        private int priority;

        PriorityThreadFactory(int priority) {

            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {

            // The counter is static, so threads get distinct names st:0, st:1, and so on across
            // all factories.
            int n = threadCounter.getAndIncrement();

            Thread t = new Thread(r, "st:" + n);

            t.setPriority(priority);

            return t;
        }
    }

    private final static AtomicInteger threadCounter = new AtomicInteger();
    private static ScheduledExecutorService executor = null;

    private synchronized static ScheduledExecutorService getExecutor() {

        if (executor == null) {

            executor = Executors.newScheduledThreadPool(3, new PriorityThreadFactory(Thread.MIN_PRIORITY));

        }

        return executor;

    }

    private static TaskScheduler instance = null;

    public synchronized static TaskScheduler getInstance() {

        if (instance == null) {

            instance = new TaskScheduler();

        }

        return instance;
    }

    public final ScheduledFuture schedule(ScheduledFuture fr, Runnable r, long delay) {

        // A null or finished future is left alone.
        if (fr != null && !fr.isDone()) {

            fr.cancel(true);

        }

        return getExecutor().schedule(r, delay, TimeUnit.MILLISECONDS);
    }

}
