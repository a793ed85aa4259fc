package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import net.lanreto.layaboxh5.IntegratorApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.CollectionServer;

/** The installed apps' list, and the app's version change seen at process start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppListTest.UpdatedApp.class)
public class AppListTest {

    /** The app starting after an update from 0.9 (code 0), which the SDK saw last time. */
    public static class UpdatedApp extends IntegratorApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate, so that when IntegratorApplication joins the app to
            // the SDK there, it reads 0 and "0.9" as the previous version.
            getSharedPreferences("__wk_agent_version", MODE_PRIVATE).edit()
                    .putInt("vCode", 0).putString("vName", "0.9").commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void serverBeforeTheProcessStarts() throws Exception {
        // Runs before any test method, and so before Robolectric creates UpdatedApp, so the server
        // is up when the SDK's first uploads happen.
        standin.StandInServer.start();
    }

    @Test
    public void appListAndVersionChangeReachTheServer() throws Exception {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        // A second installed package, so the uploaded list must name it as well as this app.
        shadowOf(Sdk.app().getPackageManager()).installPackage(chat);
        SharedPreferences kept = Sdk.app().getSharedPreferences("__wk_agent_applist", 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SdkSettings.batchInterval)); // MAX_DELAY
        Sdk.await("the list taken", () -> kept.contains("list"));
        WKData.onEvent("level_up"); // a stored event: MAX_COUNT
        String list = Sdk.received("$applist").ext.getString("list");
        // Names are searched for inside quotes, so a name that is only a prefix of another package
        // does not count as a match.
        assertTrue(list, list.contains("\"com.example.chat\""));
        assertTrue(list, list.contains("\"" + Sdk.app().getPackageName() + "\""));
        Sdk.await("the list dropped once sent", () -> !kept.contains("list"));

        Sdk.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // the stored events go out
        CollectionServer.Event update = Sdk.received("$app_update");
        // The previous version arrives as strings in ext, and the current code 1 in the event
        // body. The stored code is then 1, so a later start compares against 1.
        assertEquals("0", update.ext.getString("preVCode"));
        assertEquals("0.9", update.ext.getString("preVName"));
        assertEquals("1", update.json.getString("vCode"));
        assertEquals(1, Sdk.app().getSharedPreferences("__wk_agent_version", 0).getInt("vCode", -1));
    }
}
