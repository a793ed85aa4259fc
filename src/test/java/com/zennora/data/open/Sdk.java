package com.zennora.data.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.CollectionServer;

/**
 * What the SDK tests share: the app (already joined to the SDK by IntegratorApplication), the
 * stand-in collection server, and bounded waits for the SDK's background work.
 */
final class Sdk {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server on loopback, with nothing received yet. */
    static void server() throws Exception {
        standin.StandInServer.start();
        CollectionServer.clear();
    }

    /**
     * On a device one Application lives as long as the SDK; under Robolectric each test has a new
     * one while the SDK (static) stays started, so its activity callbacks move to this test's app.
     */
    static void followActivities() {
        app().unregisterActivityLifecycleCallbacks(AppStateMonitor.getInstance());
        app().registerActivityLifecycleCallbacks(AppStateMonitor.getInstance());
    }

    /** Waits up to 10 s (running the main looper) for done; fails with what was awaited. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + "; server has " + CollectionServer.events());
    }

    /** The first event the server received with this funId that matches, or null. */
    static CollectionServer.Event find(String funId, Predicate<CollectionServer.Event> match) {
        for (CollectionServer.Event event : CollectionServer.events()) {
            if (funId.equals(event.funId) && match.test(event)) {
                return event;
            }
        }
        return null;
    }

    /** Waits for such an event at the server and returns it. */
    static CollectionServer.Event received(String funId, Predicate<CollectionServer.Event> match) throws InterruptedException {
        await(funId, () -> find(funId, match) != null);
        return find(funId, match);
    }

    static CollectionServer.Event received(String funId) throws InterruptedException {
        return received(funId, e -> true);
    }
}
