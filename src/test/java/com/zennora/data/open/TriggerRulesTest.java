/*
 * Tests the upload triggers in three layers: the policies that decide whether a trigger may fire,
 * TriggerRunner that fires registered triggers for a set of names, and TriggerDispatcher that
 * turns broadcasts and timers into those names. Probe records each firing as "policy:type" and
 * exposes a settable count and last time, so each policy's threshold can be moved by hand. The
 * runner and dispatcher tests wait on Probe's fired list, because firing happens off the test
 * thread.
 */
package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the uploads rest on: the policies, the runner and the dispatcher of trigger names. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    /** A trigger with a count and a last time that notes each firing as "policy:type". */
    static class Probe implements Trigger, Countable, Delayable {
        /**
         * Compared by CountPolicy against getMaxCount, which is 10.
         */
        int count;
        /**
         * Starts at now, so DelayPolicy refuses until it is moved back by getMaxDelay's 60000 ms.
         */
        long lastTime = System.currentTimeMillis();
        /**
         * Written from the firing thread and read by the test thread.
         */
        final List<String> fired = new CopyOnWriteArrayList<>();

        @Override
        public void onTrigger(Context context, String policy, int type) {
            fired.add(policy + ":" + type);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getMaxCount() {
            return 10;
        }

        @Override
        public long getLastTime() {
            return lastTime;
        }

        @Override
        public long getMaxDelay() {
            return 60000;
        }
    }

    /** A trigger that is its own policy and always refuses. */
    static class Refusing extends Probe implements Policy {
        /**
         * A trigger that is also a Policy gets asked itself: DefaultPolicy and CountPolicy both
         * refuse it even with its count at the maximum.
         */
        @Override
        public boolean shouldTrigger(Trigger trigger) {
            return false;
        }
    }

    private static Set<String> names(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void policiesDecideByCountDelayAndTheTriggerItself() {
        Probe probe = new Probe();
        Trigger plain = (context, policy, type) -> { };
        Policy count = new CountPolicy();
        Policy delay = new DelayPolicy();

        // Count 9 against a maximum of 10 refuses and 10 fires, so the rule is count >= max.
        probe.count = 9;
        assertFalse(count.shouldTrigger(probe));
        probe.count = 10;
        assertTrue(count.shouldTrigger(probe));
        // A trigger that is not Countable never passes CountPolicy.
        assertFalse("not Countable", count.shouldTrigger(plain));

        // 0 ms since lastTime is under 60000, so DelayPolicy refuses; moved back exactly 60000 ms
        // it fires.
        assertFalse(delay.shouldTrigger(probe));
        probe.lastTime = System.currentTimeMillis() - 60000;
        assertTrue(delay.shouldTrigger(probe));
        // A last time an hour ahead, as after the clock is set back, fires rather than waiting.
        probe.lastTime = System.currentTimeMillis() + 3600000;
        assertTrue("the clock went back", delay.shouldTrigger(probe));
        assertFalse("not Delayable", delay.shouldTrigger(plain));

        // DefaultPolicy lets a plain trigger fire.
        assertTrue(new DefaultPolicy().shouldTrigger(plain));
        Refusing refusing = new Refusing();
        refusing.count = 10;
        assertFalse(new DefaultPolicy().shouldTrigger(refusing));
        assertFalse(count.shouldTrigger(refusing));
    }

    @Test
    public void runnerFiresEachTriggerOnceForItsOwnNames() throws Exception {
        Probe a = new Probe();
        Probe b = new Probe();
        Map<Trigger, Set<String>> registered = new HashMap<>();
        registered.put(a, names("SCREEN_OFF", "APP_BACKGROUND", "MAX_COUNT"));
        registered.put(b, names("NETWORK_CONNECT"));
        // The map goes straight to the runner, bypassing TriggerManager's registration checks.
        TriggerRunner runner = new TriggerRunner(Sdk.app(), registered);

        // a holds both names, yet only one firing with type 7 is expected.
        runner.dispatch(7, names("SCREEN_OFF", "APP_BACKGROUND"));
        // a's count is still 0 here, so CountPolicy refuses this MAX_COUNT and nothing is added.
        runner.dispatch(-1, names("MAX_COUNT"));
        Sdk.await("SCREEN_OFF or APP_BACKGROUND", () -> !a.fired.isEmpty());
        // At count 10 the same dispatch passes.
        a.count = 10;
        runner.dispatch(-1, names("MAX_COUNT"));
        Sdk.await("MAX_COUNT", () -> a.fired.contains("MAX_COUNT:-1"));
        // Lets late or duplicate firings arrive before the sizes are checked: two for a, none for
        // b, whose NETWORK_CONNECT was never dispatched.
        Thread.sleep(200);
        assertEquals(2, a.fired.size());
        assertTrue(a.fired.get(0).endsWith(":7"));
        assertTrue(b.fired.isEmpty());

        try {
            // MAX_DELAY registered for a trigger that is not Delayable is refused with
            // IllegalArgumentException.
            TriggerManager.getInstance().register((context, policy, type) -> { }, "MAX_DELAY");
            fail("MAX_DELAY needs a Delayable");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dispatcherTurnsBroadcastsAndTimersIntoNames() throws Exception {
        Probe probe = new Probe();
        Map<Trigger, Set<String>> registered = new HashMap<>();
        registered.put(probe, names("SCREEN_OFF", "WIFI_CONNECT", "NETWORK_CONNECT", "SCREEN_ON_3_SECONDS"));
        // Constructed only so it listens for broadcasts; the reference is not kept.
        new TriggerDispatcher(Sdk.app(), registered);

        // Broadcast firings carry type -1.
        Sdk.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Sdk.await("SCREEN_OFF", () -> probe.fired.contains("SCREEN_OFF:-1"));

        ConnectivityManager connectivity = (ConnectivityManager) Sdk.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network; the probe holds both WIFI_CONNECT and NETWORK_CONNECT, yet
        // the count below allows a single firing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Sdk.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Sdk.await("a Wi-Fi connect", () -> probe.fired.size() == 2);
        // No active network makes the next broadcast a disconnect, which must not fire.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Sdk.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Sdk.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Advancing the main looper 3 seconds after screen-on fires the timed name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sdk.await("SCREEN_ON_3_SECONDS", () -> probe.fired.contains("SCREEN_ON_3_SECONDS:-1"));
        // Waits for stray firings, then expects three in all: screen-off, one connect and the
        // screen-on timer.
        Thread.sleep(200);
        assertEquals("a connect fires once, a disconnect not at all", 3, probe.fired.size());
    }
}
