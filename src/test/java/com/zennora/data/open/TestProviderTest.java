/*
 * Installs a content provider under a fixed authority before the application starts, then checks
 * that each upload made in debug mode is mirrored to it as ContentValues. AppWithTestProvider
 * registers the Copies provider with the shadow package manager and creates it before calling
 * super.onCreate(), so the SDK finds it at start-up. Copies appends every insert to the shared
 * static copies list, which the test polls. The test checks the copy's fields for a successful
 * packet, for a refused upload and its retry, and for an app label given as plain text.
 */
package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import net.lanreto.layaboxh5.IntegratorApplication;
import net.lanreto.layaboxh5.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CollectionServer;

/** With the test provider installed, each upload is copied to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestProviderTest.AppWithTestProvider.class)
public class TestProviderTest {

    /**
     * The authority the provider is registered and created under.
     */
    static final String AUTHORITY = "com.zennora.opendata.test";
    /**
     * Static and copy-on-write because the provider is called from upload threads while the test
     * thread reads and clears it.
     */
    static final List<ContentValues> copies = new CopyOnWriteArrayList<>();

    /** The test tool's provider: keeps what it is given. */
    public static class Copies extends ContentProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the values as given and hands back the same uri.
            copies.add(values);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The app started on a device where the provider is already installed. */
    public static class AppWithTestProvider extends IntegratorApplication {
        @Override
        public void onCreate() {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.name = Copies.class.getName();
            info.packageName = getPackageName();
            // Registering with the shadow package manager makes the provider resolvable, and
            // setupContentProvider creates the instance that receives inserts.
            shadowOf(getPackageManager()).addOrUpdateProvider(info);
            Robolectric.setupContentProvider(Copies.class, AUTHORITY);
            // Called last so the provider already exists when the application's own start-up runs.
            super.onCreate();
        }
    }

    @BeforeClass
    public static void serverBeforeTheProcessStarts() throws Exception {
        // Must be running before the application starts, since the start-up report is sent then.
        standin.StandInServer.start();
    }

    @Test
    public void eachUploadIsCopiedToTheProvider() throws Exception {
        // Waits for the start-up "dcdau" report and its single copy, then clears the list so the
        // indexes below count only this test's copies.
        Sdk.await("the start's report and its copy", () -> Sdk.find("dcdau", e -> true) != null && copies.size() == 1);
        copies.clear();
        WKData.setDebugMode(true);
        try {
            WKData.onEvent("open_box");
            // In debug mode the event is sent at once, and the server sees the transformed id.
            Sdk.received(NetworkUtils.transformEventId("open_box"));
            Sdk.await("the copy", () -> copies.size() == 1);
            ContentValues copy = copies.get(0);
            assertEquals(Sdk.app().getPackageName(), copy.getAsString("pkg"));
            assertEquals(Sdk.app().getString(R.string.app_name), copy.getAsString("appName"));
            assertEquals("1.0", copy.getAsString("appVersion"));
            assertEquals(WKData.getSDKVersion(), copy.getAsString("sdkVersion"));
            assertEquals(UploadConfig.getUploadUrl(), copy.getAsString("uploadUrl"));
            assertEquals(IntegratorApplication.APP_ID, copy.getAsString("appId"));
            assertEquals("wifinormal", copy.getAsString("channel"));
            // A successful packet answer has no body to keep, so response is null.
            assertNull("the packet's answer has no body to keep", copy.getAsString("response"));

            // With a 502 the try and its retry each give a copy holding "gateway"; the $u_err
            // event can add more, hence at least 3.
            CollectionServer.refuse(502, "gateway");
            WKData.onEvent("open_box");
            Sdk.await("a copy of the try and of the retry", () -> copies.size() >= 3); // and of $u_err's
            assertEquals("gateway", copies.get(1).getAsString("response"));
            assertEquals("gateway", copies.get(2).getAsString("response"));

            // labelRes 0 with a nonLocalizedLabel mimics a label written as text; the newest
            // copy's appName must be that text.
            Sdk.app().getApplicationInfo().labelRes = 0; // a label written in the manifest as text
            Sdk.app().getApplicationInfo().nonLocalizedLabel = "Pocket Quest";
            WKData.onEvent("open_box");
            Sdk.await("a copy named by that label", () -> "Pocket Quest".equals(copies.get(copies.size() - 1).getAsString("appName")));
        } finally {
            // Debug mode is global, so it is reset even when an assertion fails.
            WKData.setDebugMode(false);
        }
    }
}
