package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.CollectionServer;

/** WKData's events, pages and settings, as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class WKDataTest {

    /**
     * True while the event with this id is still held in the local store.
     */
    private static boolean stored(String funId) {
        for (AnalyticsEvent event : EventStore.getInstance().loadEvents(Sdk.app())) {
            if (funId.equals(event.funId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onEventIsStoredUploadedOnMaxCountAndSentAtOnceInDebugMode() throws Exception {
        Sdk.server();
        // Store and server both see the id after transformEventId, so the lookups use the
        // transformed id.
        String levelUp = NetworkUtils.transformEventId("level_up");
        // The third argument reaches the server as ext "dur", checked below as "30".
        WKData.onEvent("level_up", Collections.singletonMap("level", "2"), 30);
        Sdk.await("level_up stored", () -> stored(levelUp));
        // Without a trigger the event stays stored and the server has none.
        assertNull("held until a trigger", Sdk.find(levelUp, e -> true));

        // each stored event dispatches MAX_COUNT; EventRecorder uploads once 10 are stored
        for (int i = 0; i < 12 && Sdk.find(levelUp, e -> true) == null; i++) {
            WKData.onEvent("filler");
            Thread.sleep(300);
        }
        CollectionServer.Event event = Sdk.received(levelUp);
        assertEquals("2", event.ext.getString("level"));
        assertEquals("30", event.ext.getString("dur"));
        assertEquals(WKData.getSDKVersion(), event.json.getString("sdk"));
        // The session id is expected to be 32 characters.
        assertEquals(32, event.json.getString("sid").length());

        WKData.setDebugMode(true);
        try {
            String bossDown = NetworkUtils.transformEventId("boss_down");
            WKData.onEvent("boss_down");
            Sdk.received(bossDown);
            // In debug mode the event is sent and not left in the store.
            assertFalse(stored(bossDown));

            String levelUpCn = NetworkUtils.transformEventId("升级");
            // An id in a non-Latin script is also turned into lowercase hex.
            assertTrue("an id in any script goes out encrypted", levelUpCn.matches("[0-9a-f]+"));
            WKData.onEvent("升级");
            Sdk.received(levelUpCn);
        } finally {
            WKData.setDebugMode(false);
        }
    }

    @Test
    public void pagesCarryThePreviousPageAndPageEndsTheirDuration() throws Exception {
        Sdk.server();
        WKData.setDebugMode(true);
        try {
            // Opening shop after home makes shop's start carry "home" as pre; " shop " is trimmed,
            // so onPageEnd("shop") matches it.
            WKData.onPageStart("home");
            WKData.onPageStart(" shop ");
            // The 40 ms sleep sets a floor on the page end's dur.
            Thread.sleep(40);
            WKData.onPageEnd("shop");
            CollectionServer.Event start = Sdk.received("pages", e -> "shop".equals(e.ext.optString("page")));
            assertEquals("home", start.ext.getString("pre"));
            CollectionServer.Event end = Sdk.received("pagee", e -> "shop".equals(e.ext.optString("page")));
            assertTrue(end.ext.getLong("dur") >= 40);
        } finally {
            // Ends home too, so no page stays open for later tests.
            WKData.onPageEnd("home");
            WKData.setDebugMode(false);
        }
    }

    @Test
    public void settingsReachTheUploadParamsAndPermissionChecks() throws Exception {
        WKData.setDebugMode(true);
        // Debug mode also sets the data level: on gives 1, off gives 0.
        assertTrue(SdkConfig.debugEnabled);
        assertEquals(1, SdkConfig.dataLevel);
        WKData.setDebugMode(false);
        assertFalse(SdkConfig.debugEnabled);
        assertEquals(0, SdkConfig.dataLevel);

        // The id is trimmed, and the blank one after it is ignored, so uhid keeps "game-user-7" as
        // id3.
        WKData.setAppDeviceId("  game-user-7 ");
        WKData.setAppDeviceId("   ");
        JSONObject uhid = new JSONObject(ConfigManager.getInstance().buildEventParams().get("uhid"));
        assertEquals("game-user-7", uhid.getString("id3"));
        // null clears the id, so id3 disappears.
        WKData.setAppDeviceId(null);
        uhid = new JSONObject(ConfigManager.getInstance().buildEventParams().get("uhid"));
        assertFalse(uhid.has("id3"));

        // The 32-character SDK device id is sent as dhid.
        String deviceId = WKData.getSDKDeviceId(Sdk.app());
        assertEquals(32, deviceId.length());
        assertEquals(deviceId, ConfigManager.getInstance().buildEventParams().get("dhid"));

        // Coarse location passes once granted until allowGrantLocationPermission(false) overrides
        // it. setAlwaysGetImei(true) makes the phone-state check pass without that permission, and
        // setHighPrivacy(true) turns on restrictsAllPermissions.
        shadowOf(Sdk.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(PermissionUtils.hasCoarseLocationPermission(Sdk.app()));
        assertFalse(PermissionUtils.hasPhoneStatePermission(Sdk.app()));
        WKDataConfig.allowGrantLocationPermission(false);
        WKDataConfig.setAlwaysGetImei(true);
        WKDataConfig.setHighPrivacy(true);
        try {
            assertFalse(PermissionUtils.hasCoarseLocationPermission(Sdk.app()));
            assertTrue(PermissionUtils.hasPhoneStatePermission(Sdk.app()));
            assertTrue(PermissionPolicy.restrictsAllPermissions());
        } finally {
            // These settings are global, so they are restored even if an assertion fails.
            WKDataConfig.allowGrantLocationPermission(true);
            WKDataConfig.setAlwaysGetImei(false);
            WKDataConfig.setHighPrivacy(false);
        }
    }
}
