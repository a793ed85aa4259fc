/*
 * Checks that a Wi-Fi connection is cached in the "sdk_1" preferences and later uploaded as a
 * "$wifi" event. The test grants coarse location and registers a saved WPA-PSK network. It sets a
 * connection with an SSID and BSSID, marks Wi-Fi as the active connected network, then broadcasts
 * a connectivity change. Once the entry is cached, it backdates "lastCleanTime" past the retry
 * interval and advances the main looper by one batch interval. That must send the event with the
 * cached values and cache time, then empty the cache.
 */
package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.CollectionServer;

/** The Wi-Fi state is cached on connect and goes out as "$wifi" events. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    @BeforeClass
    public static void serverBeforeTheProcessStarts() throws Exception {
        // Runs once for the class, before any test method, so the server is listening when the
        // first test starts.
        standin.StandInServer.start();
    }

    @Test
    public void wifiStateCachedOnConnectIsUploaded() throws Exception {
        Application app = Sdk.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        // The SSID is quoted as WifiConfiguration stores it; WPA-PSK is the only key management
        // set, the one the "securityLevel" of "2" is checked against.
        saved.SSID = "\"Home\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(saved);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the per-type and the active network info are set, so either lookup sees Wi-Fi
        // connected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        shadowOf(connectivity).setActiveNetworkInfo(connected);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        SharedPreferences cache = app.getSharedPreferences("sdk_1", Context.MODE_PRIVATE);
        Sdk.await("the state cached", () -> cache.getAll().size() == 2); // it and lastCleanTime
        // The cached entry's key is its cache time in milliseconds; it is later matched against
        // the event's "cts".
        long cachedAt = Long.parseLong(cache.getAll().keySet().stream().filter(k -> !k.equals("lastCleanTime")).findFirst().get());

        // A week on without a Wi-Fi upload, the next MAX_DELAY tick sends the cache.
        long weekAgo = System.currentTimeMillis() - SdkConfig.getRetryInterval() - 1000;
        // commit() writes synchronously, so the backdated value is in place before the looper is
        // advanced.
        cache.edit().putLong("lastCleanTime", weekAgo).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SdkSettings.batchInterval));
        CollectionServer.Event event = Sdk.received("$wifi");
        assertEquals("Home", event.ext.getString("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", event.ext.getString("bssid"));
        assertEquals("2", event.ext.getString("securityLevel"));
        assertEquals(cachedAt, event.json.getLong("cts"));
        // Afterwards only "lastCleanTime" remains, renewed to a time later than the backdated one.
        Sdk.await("the cache emptied", () -> cache.getAll().size() == 1 && cache.getLong("lastCleanTime", 0) > weekAgo);
    }
}
