/*
 * Holds a network's SSID, BSSID and security level and turns them into JSON with the level as a
 * string; a put failure is logged and yields an empty object.
 */
package com.zennora.data.open;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiState {
    public String ssid = "";
    public String bssid = "";
    public int securityLevel = 0;

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("ssid", ssid);
            obj.put("bssid", bssid);
            obj.put("securityLevel", String.valueOf(securityLevel));
            return obj;
        } catch (JSONException e) {
            Logger.error(e);
        }

        return new JSONObject();
    }
}
