package com.zennora.data.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchAT1Test {
    @Test
    public void a() throws Exception { explore("A"); }
    @Test
    public void b() throws Exception { explore("B"); }

    void explore(String n) throws Exception {
        standin.StandInServer.start();
        System.out.println("SCR" + n + " app " + RuntimeEnvironment.getApplication() + " files " + RuntimeEnvironment.getApplication().getFilesDir());
        System.out.println("SCR" + n + " test time " + System.currentTimeMillis() + " sdk time " + SessionManager.getInstance().getSessionId() + " mode " + SdkConfig.currentMode + " main " + NetworkUtils.isMainProcess(RuntimeEnvironment.getApplication()));
        WKData.onEvent("level_up", Collections.singletonMap("level", "2"));
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        System.out.println("SCR" + n + " count " + EventStore2.getInstance().countEvents(RuntimeEnvironment.getApplication()));
        for (AnalyticsEvent e : EventStore2.getInstance().loadEvents(RuntimeEnvironment.getApplication())) System.out.println("SCR" + n + " stored " + e);
        System.out.println("SCR" + n + " server " + CollectionServer.events());
    }
}
