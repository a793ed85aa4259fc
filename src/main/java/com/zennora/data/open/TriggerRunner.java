/*
 * Decides which registered triggers should run for a dispatched set of policy names and runs their
 * onTrigger on a thread pool. dispatch matches each trigger against the requested names, policyFor
 * picks the Policy that judges the trigger, and fire submits onTrigger with the application
 * context, the policy name and the type. The checks run on the caller's thread; only onTrigger
 * runs on the pool.
 */
package com.zennora.data.open;

import android.content.Context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TriggerRunner {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core size stays between 2 and 4, e.g. 8 CPUs give max(2, min(7, 4)) = 4 and 2 CPUs give
     * max(2, min(1, 4)) = 2.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final Policy defaultPolicy = new DefaultPolicy();
    private static final Policy countPolicy = new CountPolicy();
    private static final Policy delayPolicy = new DelayPolicy();
    private final ExecutorService executor;
    private final Context appContext;
    private final Map<Trigger, Set<String>> triggerPolicies;

    TriggerRunner(Context context, Map<Trigger, Set<String>> triggerPolicies) {
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        appContext = context;
        this.triggerPolicies = triggerPolicies;
    }

    /**
     * Returns true only when the policy accepted the trigger and onTrigger was queued; exceptions
     * from onTrigger are logged, not rethrown.
     */
    private boolean fire(final Trigger trigger, final String policy, final int type) {
        if (policyFor(policy).shouldTrigger(trigger)) {
            Logger.d("#WKTrigger# process trigger[%s] with policy[%s]", trigger.getClass().getSimpleName(), policy.toString());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        trigger.onTrigger(appContext, policy, type);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
            return true;
        }
        return false;
    }

    void dispatch(int type, Set<String> policies) {
        for (Map.Entry<Trigger, Set<String>> entry : triggerPolicies.entrySet()) {
            Trigger trigger = entry.getKey();
            Set<String> policySet = entry.getValue();
            // each trigger fires at most once per dispatch
            for (String policy : policies) {
                if (policySet.contains(policy)) {
                    if (fire(trigger, policy, type)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Any other name gets the default policy, which accepts unless the trigger is itself a Policy
     * that refuses.
     */
    private static Policy policyFor(String policy) {
        switch (policy) {
            case "MAX_DELAY":
                return delayPolicy;
            case "MAX_COUNT":
                return countPolicy;
            default:
                return defaultPolicy;
        }
    }

}
