/*
 * Process-wide entry point for triggers: register records each trigger with its policy names, init
 * builds the TriggerDispatcher once and sends PROCESS_START, and notifyMaxCount forwards
 * MAX_COUNT. The policy map is passed by reference to the dispatcher's runner, and as a
 * ConcurrentHashMap it takes registrations before or after init, which later dispatches see.
 */
package com.zennora.data.open;

import android.app.Application;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TriggerManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile TriggerManager instance;
    private TriggerDispatcher dispatcher;
    private final Map<Trigger, Set<String>> triggerPolicies;

    private boolean initialized;

    private TriggerManager() {
        triggerPolicies = new ConcurrentHashMap<>();
        initialized = false;
    }

    public static TriggerManager getInstance() {
        if (instance == null) {
            synchronized (TriggerManager.class) {
                if (instance == null) {
                    instance = new TriggerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized and guarded by initialized, so later calls keep the first application and
     * dispatcher.
     */
    public synchronized void init(Application application) {
        if (!initialized) {
            dispatcher = new TriggerDispatcher(application, triggerPolicies);
            dispatcher.dispatch("PROCESS_START");
            initialized = true;
        }
    }

    /**
     * Needs init to have run; before that dispatcher is null and this throws NullPointerException.
     */
    public void notifyMaxCount() {
        dispatcher.dispatch("MAX_COUNT");
    }

    public void register(Trigger trigger, String... policies) {
        Set<String> policySet = new HashSet<>();
        policySet.addAll(Arrays.asList(policies));
        // MAX_DELAY and MAX_COUNT need the interface their Policy reads; other names are accepted
        // without checks.
        if (policySet.contains("MAX_DELAY") && !(trigger instanceof Delayable)) {
            throw new IllegalArgumentException("#WKTrigger# MAX_DELAY must implements interface Delayable");
        }
        if (policySet.contains("MAX_COUNT") && !(trigger instanceof Countable)) {
            throw new IllegalArgumentException("#WKTrigger# MAX_COUNT must implements interface Countable");
        }
        // Registering the same trigger again replaces its earlier policy set.
        triggerPolicies.put(trigger, policySet);
    }

}
