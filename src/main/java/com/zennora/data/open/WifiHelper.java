/*
 * Reads the current Wi-Fi network's SSID, BSSID and security type into a WifiState.
 * getCurrentWifiState needs coarse location permission and returns an empty state without it. It
 * takes the connection info from WifiManager and matches it to a saved WifiConfiguration by SSID
 * with quotes stripped, using that configuration's SSID, BSSID and security. If the BSSID is still
 * unusable and Wi-Fi is connected, it uses the connection's own BSSID. Errors from the system
 * services are logged and leave the defaults.
 */
package com.zennora.data.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiHelper {

    /**
     * Compares SSIDs after stripping surrounding quotes from both, and the first match wins.
     * Returns null when nothing matches, the list is null or a call throws.
     */
    public static WifiConfiguration findConfiguration(Context context, WifiInfo info) {
        if (info == null || info.getSSID() == null) {
            return null;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String ssid = info.getSSID();
            ssid = stripQuotes(ssid);
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            if (wifiConfigurations != null) {
                for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                    if (ssid.equals(stripQuotes(wifiConfiguration.SSID))) {
                        return wifiConfiguration;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Removes one pair of double quotes only when both ends carry one. A quoted Home becomes Home,
     * while a string with a quote at only one end, or a lone quote character, stays unchanged.
     */
    public static String stripQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        int length = string.length();
        if (length > 1) {
            char first = string.charAt(0);
            char last = string.charAt(length - 1);

            if (first == '"' && last == '"') {
                string = string.substring(1, length - 1);
            }
        }

        return string;
    }

    // 0: open, 1: WEP, 2: WPA-PSK, 3: WPA-EAP / 802.1x
    public static int getSecurityType(WifiConfiguration wifiConfiguration) {
        // WPA-PSK is checked first, so a configuration that also allows EAP still gives 2. WEP is
        // reported only when no WPA key management is allowed and the first WEP key is set.
        if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return 2;
        } else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        } else {
            if (wifiConfiguration.wepKeys[0] != null) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Rejects null, empty and the all-zero address.
     */
    public static boolean isValidBssid(String bssid) {
        return bssid != null && bssid.length() != 0 && !bssid.equals("00:00:00:00:00:00");
    }

    public static WifiState getCurrentWifiState(Context context) {
        WifiState state = new WifiState();

        if (!PermissionUtils.hasCoarseLocationPermission(context)) {
            return state;
        }

        String ssid = "";
        String bssid = "";
        int securityLevel = 0;

        WifiManager wifiService = (WifiManager) context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiService.getConnectionInfo();
        } catch (Exception e) {
            Logger.error(e);
        }
        // SSID and security come only from a saved configuration. A connection with no matching
        // saved network leaves ssid empty and securityLevel 0.
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            WifiConfiguration wifiConfiguration = findConfiguration(context, wifiInfo);
            if (wifiConfiguration != null) {
                ssid = stripQuotes(wifiConfiguration.SSID);
                bssid = wifiConfiguration.BSSID;
                securityLevel = getSecurityType(wifiConfiguration);
            }
        }
        // When the configuration gave no usable BSSID, the connection's own BSSID is used, but
        // only while the Wi-Fi network reports as connected.
        if (!isValidBssid(bssid)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                if (wifiInfo != null) {
                    bssid = wifiInfo.getBSSID();
                }
            }
        }
        state.ssid = ssid;
        state.bssid = bssid;
        state.securityLevel = securityLevel;

        return state;
    }
}
