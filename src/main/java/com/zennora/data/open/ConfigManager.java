/*
 * Keeps one process-wide instance that lazily reads and caches device and network identifiers and
 * builds the parameter maps sent with reports. buildEventParams and buildInitParams assemble app,
 * device and Wi-Fi fields plus a JSON "uhid" block. signEvent and signEventWithResolution then,
 * when encryption is on, fold those maps into an AES hex field "ed", and in every case add an MD5
 * "sign". setContext must be called before any getter or builder, because every lookup reads
 * mContext. Cached values are re-queried while empty, so a lookup that failed is retried on the
 * next call.
 */
package com.zennora.data.open;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.utils.DeviceUtils;
import com.zennora.openapi.common.utils.Md5Util;
import com.zennora.openapi.common.utils.WkUtils;
import com.zennora.openapi.common.wkid.WKID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ConfigManager {

    private static ConfigManager instance;

    private Context mContext;
    private String mac;
    private String imei;
    private String deviceId;
    private String networkOperator;
    private String cellId;
    private String lac;
    /**
     * Copied from SdkConfig.reportEnabled once, when the singleton is created; later changes to
     * that flag do not reach this instance.
     */
    private boolean encryptionEnabled = SdkConfig.reportEnabled;
    private WKCommon commonConfig = WKCommon.getInstance();

    private ConfigManager() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }


    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * TelephonyUtils.getCid returns "" without location permission, so the cache stays empty and
     * the lookup runs again on each call until a value is found.
     */
    public String getCellId() {
        if (TextUtils.isEmpty(cellId)) {
            cellId = TelephonyUtils.getCid(mContext);
        }
        return cellId;
    }

    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = WKID.getInstance().get(mContext);
        }
        return deviceId;
    }

    /**
     * An IMEI of fifteen zeros counts as invalid, like null or empty, and triggers another lookup.
     * A null result is stored as "", so callers never receive null.
     */
    public String getImei() {
        if (!isValidImei(imei)) {
            imei = DeviceInfoUtils.getImei(mContext);
        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    public String getLac() {
        if (TextUtils.isEmpty(lac)) {
            lac = TelephonyUtils.getLac(mContext);
        }
        return lac;
    }

    /**
     * Re-reads the MAC while the cache is empty and maps a null result to "", so this getter never
     * returns null.
     */
    public String getMac() {
        if (TextUtils.isEmpty(mac)) {
            mac = DeviceUtils.getMac(mContext);
        }
        if (mac == null) {
            mac = "";
        }
        return mac;
    }

    public String getNetworkOperator() {
        if (TextUtils.isEmpty(networkOperator)) {
            networkOperator = TelephonyUtils.getNetworkOperator(mContext);
        }
        return networkOperator;
    }

    private boolean isValidImei(String imei) {
        return !(imei == null || imei.length() == 0 || ("000000000000000".equals(imei)));
    }

    /**
     * Returns a fresh map on every call, with "ts" set to the current time in milliseconds as a
     * string.
     */
    public HashMap<String, String> buildEventParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("appId", commonConfig.getAppId());

        params.put("verName", WkUtils.getVersionName(mContext));

        params.put("verCode", "" + WkUtils.getVersionCode(mContext));

        params.put("chanId", commonConfig.getChannel());

        params.put("dhid", getDeviceId());

        params.put("imei", getImei());

        params.put("mac", getMac());

        params.put("lang", TelephonyUtils.getLanguage());

        String netModel = NetworkUtils.getNetMode(mContext);

        params.put("netModel", netModel);

        // Wi-Fi identity is looked up only when the net mode string starts with "w". Otherwise, or
        // when no Wi-Fi state is available, both keys are still present with "", so the map always
        // contains them.
        if (TextUtils.isEmpty(netModel) || !netModel.startsWith("w")) {
            params.put("capBssid", "");
            params.put("capSsid", "");
        } else {
            WifiState state = WifiHelper.getCurrentWifiState(mContext);
            if (state != null) {
                params.put("capBssid", state.bssid);
                params.put("capSsid", state.ssid);
            } else {
                params.put("capBssid", "");
                params.put("capSsid", "");
            }
        }
        // Device details are packed into one JSON string under "uhid". A JSON error is logged and
        // whatever was already added is still sent. "id3" is included only when
        // SdkConfig.appDeviceId is non-empty.
        JSONObject uhid = new JSONObject();
        try {
            uhid.put("dcVer", "3.0.2");
            uhid.put("aid", WkUtils.getAndroidId(mContext));
            uhid.put("netOperator", getNetworkOperator());
            uhid.put("cid", getCellId());
            uhid.put("lac", getLac());
            uhid.put("osVer", android.os.Build.VERSION.SDK_INT);
            uhid.put("os", "android");
            if (!TextUtils.isEmpty(SdkConfig.appDeviceId)) {
                uhid.put("id3", SdkConfig.appDeviceId);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
        params.put("uhid", uhid.toString());

        params.put("ts", System.currentTimeMillis() + "");

        return params;
    }

    /**
     * Shares its layout with buildEventParams but differs in several values. It puts the device
     * manufacturer under "longi", the model under "lati" and the screen resolution under
     * "verCode", and it has no "verName".
     */
    public HashMap<String, String> buildInitParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("appId", commonConfig.getAppId());

        params.put("chanId", "3.0.2");

        params.put("dhid", getDeviceId());

        params.put("imei", getImei());

        params.put("mac", getMac());

        params.put("lang", TelephonyUtils.getLanguage());

        params.put("longi", android.os.Build.MANUFACTURER);

        params.put("lati", android.os.Build.MODEL);

        params.put("verCode", NetworkUtils.getScreenResolution(mContext));

        String netModel = NetworkUtils.getNetMode(mContext);

        params.put("netModel", netModel);

        if (TextUtils.isEmpty(netModel) || !netModel.startsWith("w")) {
            params.put("capBssid", "");
            params.put("capSsid", "");
        } else {
            WifiState state = WifiHelper.getCurrentWifiState(mContext);
            if (state != null) {
                params.put("capBssid", state.bssid);
                params.put("capSsid", state.ssid);
            } else {
                params.put("capBssid", "");
                params.put("capSsid", "");
            }
        }

        JSONObject uhid = new JSONObject();
        try {
            uhid.put("dcVer", "3.0.2");
            uhid.put("aid", WkUtils.getAndroidId(mContext));
            uhid.put("netOperator", getNetworkOperator());
            uhid.put("cid", getCellId());
            uhid.put("lac", getLac());
            uhid.put("osVer", android.os.Build.VERSION.SDK_INT);
            uhid.put("os", "android");
            if (!TextUtils.isEmpty(SdkConfig.appDeviceId)) {
                uhid.put("id3", SdkConfig.appDeviceId);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
        params.put("uhid", uhid.toString());

        params.put("ts", System.currentTimeMillis() + "");

        return params;
    }


    /**
     * Modifies and returns the caller's map. With encryption on, every existing entry is
     * serialised to JSON before the map is cleared. The map is then refilled with pid, appId,
     * dhid, verCode, et and the encrypted payload "ed". "dhid" comes from the cached field rather
     * than getDeviceId, so it holds whatever an earlier lookup stored.
     */
    public HashMap<String, String> signEvent(String programId, HashMap<String, String> params) {

        try {
            if (encryptionEnabled) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.putAll(params);


                JSONObject totalParams = new JSONObject(data);
                String postContent = totalParams.toString();
                params.clear();
                params.put("pid", programId);
                params.put("appId", commonConfig.getAppId());
                params.put("dhid", deviceId);
                params.put("verCode", "" + WkUtils.getVersionCode(mContext));
                params.put("et", "a");
                // The JSON is trimmed, passed through Uri.encode and then encrypted to hex. If
                // encryption cannot run, encryptAesString returns the encoded text as it is.
                postContent = AesUtils.encryptAesString(Uri.encode(postContent.trim(), "UTF-8"), commonConfig.getAesKey(), commonConfig.getAesIv());
                params.put("ed", postContent);
            }
            // "st" is added before signing, so the signature covers it along with every other
            // entry then in the map.
            params.put("st", "m");
            params.put("sign", signParams(params, commonConfig.getMd5Key()));
        } catch (Exception e) {
            Logger.error(e);
        }
        return params;

    }

    /**
     * Same flow as signEvent, except that "verCode" carries the screen resolution instead of the
     * app version code.
     */
    public HashMap<String, String> signEventWithResolution(String programId, HashMap<String, String> params){
        try {
            if (encryptionEnabled) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.putAll(params);


                JSONObject totalParams = new JSONObject(data);
                String postContent = totalParams.toString();
                params.clear();
                params.put("pid", programId);
                params.put("appId", commonConfig.getAppId());
                params.put("dhid", deviceId);
                params.put("verCode", NetworkUtils.getScreenResolution(mContext));
                params.put("et", "a");
                postContent = AesUtils.encryptAesString(Uri.encode(postContent.trim(), "UTF-8"), commonConfig.getAesKey(), commonConfig.getAesIv());

                params.put("ed", postContent);
            }
            params.put("st", "m");
            params.put("sign", signParams(params, commonConfig.getMd5Key()));
        } catch (Exception e) {
            Logger.error(e);
        }
        return params;

    }




    public boolean isEncryptionEnabled() {
        return this.encryptionEnabled;
    }


    /**
     * Sorts the keys in natural String order and concatenates only their values, not the keys. It
     * appends md5Key and returns Md5Util's digest of the result. For example, {b="2", a="1"} with
     * key "k" hashes "12k". A null value is appended as the text "null".
     */
    private static String signParams(Map<String, String> params, String md5Key) {
        Object[] keys = params.keySet().toArray();
        Arrays.sort(keys);
        StringBuilder signStrBuilder = new StringBuilder();
        for (Object key : keys) {
            String value = params.get(key);
            signStrBuilder.append(value);
        }
        return Md5Util.md5(signStrBuilder.append(md5Key).toString());
    }


}
