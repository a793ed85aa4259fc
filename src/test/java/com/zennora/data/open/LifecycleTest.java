package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.CollectionServer;

/** Pages and sessions from the activity lifecycle, and from a sub-process. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * A plain Activity is visited, so its class name is the page name expected.
     */
    private static final String PAGE = Activity.class.getName();

    /** Opens and closes an activity; returns the page end it uploaded (on going to the background). */
    private static CollectionServer.Event visit() throws Exception {
        // Clearing first ensures the events found belong to this visit.
        CollectionServer.clear();
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // Events marked sub come from the sub-process path, so they are filtered out here.
        CollectionServer.Event start = Sdk.received("$auto_page_s", e -> !e.ext.has("sub"));
        assertEquals(PAGE, start.ext.getString("page"));
        CollectionServer.Event end = Sdk.received("$auto_page_e", e -> !e.ext.has("sub"));
        assertEquals(PAGE, end.ext.getString("page"));
        assertTrue(end.ext.has("dur"));
        return end;
    }

    @Test
    public void activitiesMakePagesAndSessionsThatTimeOut() throws Exception {
        Sdk.server();
        Sdk.followActivities();
        SdkConfig.applyMode(2, Sdk.app()); // high frequency: sessions time out after 5 s
        // Signed in before the session starts, so the sessions event is expected to carry u-7 as
        // $uid.
        WKDataExt.onProfileSignIn("phone", "u-7");
        try {
            String session = visit().json.getString("sid");
            assertEquals("kept within the timeout", session, visit().json.getString("sid"));
            // Continuing a session reports no sessions event.
            assertNull(Sdk.find("sessions", e -> true));

            // 5200 ms is 200 ms past the 5 s timeout, so the next visit must start a new session.
            Thread.sleep(5200);
            String next = visit().json.getString("sid");
            assertNotEquals(session, next);
            CollectionServer.Event started = Sdk.received("sessions");
            // The new session's start event carries the same sid as the pages, and names the page
            // that began it.
            assertEquals(next, started.json.getString("sid"));
            assertEquals(PAGE, started.ext.getString("page"));
            assertEquals("u-7", started.ext.getString("$uid"));
        } finally {
            WKDataExt.onProfileSignOff();
            WKData.setDebugMode(false);
        }
    }

    @Test
    public void aRecentSessionOutlivesARestart() throws Exception {
        // The 32-hex-digit id is marked active just now, so it is well inside any timeout.
        Sdk.app().getSharedPreferences("__wk_agent_session", 0).edit() // as the last process left it
                .putString("current", "0123456789abcdef0123456789abcdef").putLong("lastActive", System.currentTimeMillis()).commit();
        // The private constructor, called through reflection, gives a second SessionManager as a
        // new process would have, leaving the shared instance untouched.
        Constructor<SessionManager> restart = SessionManager.class.getDeclaredConstructor();
        restart.setAccessible(true);
        SessionManager restarted = restart.newInstance();
        restarted.init(Sdk.app());
        CountDownLatch initDone = new CountDownLatch(1);
        // This task is queued after init's own work on TaskExecutor, and the test relies on tasks
        // running in order to know that work is done.
        TaskExecutor.execute(initDone::countDown);
        assertTrue(initDone.await(10, TimeUnit.SECONDS));
        assertEquals("0123456789abcdef0123456789abcdef", restarted.getSessionId());
    }

    @Test
    public void subProcessForwardsEventsAndPagesToTheMainProcessService() throws Exception {
        Sdk.server();
        Sdk.followActivities();
        Application app = Sdk.app();
        ComponentName service = new ComponentName(app, WKDataMultiprocessService.class);
        // Binding to the service returns the binder of a real service instance built here, so both
        // sides run in this JVM.
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.buildService(WKDataMultiprocessService.class).create().get().onBind(new Intent()));
        Field mainProcess = NetworkUtils.class.getDeclaredField("mainProcess");
        mainProcess.setAccessible(true);
        WKData.setDebugMode(true);
        mainProcess.set(null, false); // from here this JVM is the sub-process...
        try {
            MultiProcessAgent.init(app); // as EventTracker.init does in a sub-process
            WKData.onEvent("sub_evt", Collections.singletonMap("k", "v"));
            CountDownLatch passed = new CountDownLatch(1); // the sub-process side has handed it on
            TaskExecutor.execute(passed::countDown);
            assertTrue(passed.await(10, TimeUnit.SECONDS));
            mainProcess.set(null, true); // ...and from here the main process the service runs in

            // transformEventId gives the funId under which the event is expected at the server.
            CollectionServer.Event event = Sdk.received(NetworkUtils.transformEventId("sub_evt"));
            assertEquals("v", event.ext.getString("k"));
            // The forwarded event carries sub "1", which marks where it came from.
            assertEquals("1", event.ext.getString("sub"));
            Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
            assertEquals(PAGE, Sdk.received("$auto_page_s", e -> e.ext.has("sub")).ext.getString("page"));
            assertEquals(PAGE, Sdk.received("$auto_page_e", e -> e.ext.has("sub")).ext.getString("page"));
        } finally {
            mainProcess.set(null, true);
            // Disconnecting every bound connection ends the link to the service before other tests
            // run.
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceDisconnected(service);
            }
            WKData.setDebugMode(false);
        }
    }
}
