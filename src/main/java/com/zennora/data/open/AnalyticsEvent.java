/*
 * Holds one analytics event: an identifier, timestamp, sequence and session id, extension data
 * kept both as a string map and as its JSON text, and app version, channel and SDK version. An
 * event is built either from a JSON line with the short keys funId, cts, seq, sid, ext, vCode,
 * vName, chid and sdk, or from caller values with version and channel read from the context.
 * putExt rewrites extJson after every map change so the two forms stay equal. toJson writes the
 * same short keys that the string constructor reads.
 */
package com.zennora.data.open;

import android.content.Context;
import android.text.TextUtils;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.utils.WkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Table("_a")
public class AnalyticsEvent {
    /**
     * When true, toJson adds txt=1 to the extension data before serializing, and copy carries the
     * flag over.
     */
    @Column(ignored = true, value = "_k")
    public boolean txtFlag;
    @Column("_a")
    public String funId;
    @Column("_c")
    public long timestamp;
    @Column(value = "_d", primaryKey = true)
    public long sequence;
    @Column("_b")
    public String sessionId;
    /**
     * Parsed form of extJson. It is null after the no-arg constructor, and putExt then rebuilds it
     * from extJson on first use.
     */
    private Map<String, String> extMap;
    @Column("_e")
    public String extJson;
    @Column("_f")
    public int versionCode;
    @Column("_g")
    public String versionName;
    @Column("_h")
    public String channelId;
    @Column("_j")
    public String sdkVersion;

    public AnalyticsEvent() {
    }

    /**
     * Parses a line in the toJson format. A missing or non-numeric cts, seq or vCode makes the
     * parse throw, and the catch only logs. Fields assigned before that point keep their values
     * and later ones stay default. For example, a line without seq, which toJson leaves out when
     * sequence is 0, leaves sessionId, the extension data and every version field unset.
     */
    public AnalyticsEvent(String line) {
        try {
            JSONObject eventJson = new JSONObject(line);
            this.funId = eventJson.optString("funId");
            this.timestamp = Long.parseLong(eventJson.optString("cts"));
            this.sequence = Long.parseLong(eventJson.optString("seq"));
            this.sessionId = eventJson.optString("sid");
            // Without ext, both forms are set to empty values rather than null, so putExt never
            // has to rebuild the map for this event.
            if (eventJson.has("ext")) {
                this.extJson = eventJson.optString("ext");
                JSONObject ext = new JSONObject(extJson);
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = ext.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, ext.getString(key));
                }
                this.extMap = map;
            } else {
                this.extJson = "";
                this.extMap = new HashMap<>();
            }
            this.versionCode = Integer.parseInt(eventJson.optString("vCode"));
            this.versionName = eventJson.optString("vName");
            this.channelId = eventJson.optString("chid");
            this.sdkVersion = eventJson.optString("sdk");
        } catch (Throwable e) {
            Logger.d(e, "event from sp error");
        }
    }

    public AnalyticsEvent(Context context, String eventId, Map<String, String> extMap,
                          long timestamp, long sequence, String sessionId) {
        this.funId = eventId;
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.sessionId = sessionId;
        // An empty or null map is stored as empty text rather than "{}", so toJson leaves out the
        // ext key.
        if (extMap == null || extMap.size() == 0) {
            this.extMap = new HashMap<>();
            this.extJson = "";
        } else {
            this.extMap = extMap;
            this.extJson = mapToJson(extMap);
        }
        this.versionCode = WkUtils.getVersionCode(context);
        this.versionName = WkUtils.getVersionName(context);
        this.channelId = WKCommon.getInstance().getChannel();
        this.sdkVersion = "3.0.2";
    }

    /**
     * Empty keys are ignored, and an empty value deletes the key. Example: on an event with no
     * extension data, putExt("a","1") gives extJson {"a":"1"}. A following putExt("a","") empties
     * the map, but extJson becomes "{}", not "", so toJson still writes ext. If extJson cannot be
     * parsed, the old data is dropped and the map starts empty.
     */
    public void putExt(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (extMap == null) {
            if (TextUtils.isEmpty(extJson)) {
                this.extMap = new HashMap<>();
            } else {
                try {
                    JSONObject ext = new JSONObject(extJson);
                    Map<String, String> map = new HashMap<>();
                    Iterator<String> keys = ext.keys();
                    while (keys.hasNext()) {
                        String itemKey = keys.next();
                        map.put(itemKey, ext.optString(itemKey));
                    }
                    this.extMap = map;
                } catch (JSONException e) {
                    Logger.error(e);
                    this.extMap = new HashMap<>();
                }
            }
        }
        if (TextUtils.isEmpty(value)) {
            extMap.remove(key);
            this.extJson = mapToJson(extMap);
        } else {
            extMap.put(key, value);
            this.extJson = mapToJson(extMap);
        }
    }

    private static String mapToJson(Map<String, String> extMap) {
        try {
            String json = new JSONObject(extMap).toString();
            return TextUtils.isEmpty(json) ? "" : json;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Every value, numbers included, goes in as a string. Returns null if the JSONObject cannot be
     * built.
     */
    public JSONObject toJson() {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("funId", funId);
        // Must run before extJson is read below, because putExt rewrites extJson to include txt.
        if (txtFlag) {
            putExt("txt", "1");
        }
        if (!TextUtils.isEmpty(extJson)) {
            eventMap.put("ext", extJson);
        }
        eventMap.put("cts", timestamp + "");
        // A sequence of 0, as DcdauRecorder uses, is left out, and so are an empty channel and an
        // empty session id.
        if (sequence > 0) {
            eventMap.put("seq", sequence + "");
        }
        eventMap.put("vCode", versionCode + "");
        eventMap.put("vName", versionName);
        eventMap.put("sdk", sdkVersion);
        if (!TextUtils.isEmpty(channelId)) {
            eventMap.put("chid", channelId);
        }
        if (!TextUtils.isEmpty(sessionId)) {
            eventMap.put("sid", sessionId);
        }
        try {
            return new JSONObject(eventMap);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Copies field by field. Strings are shared because they are immutable, and the map is
     * duplicated below.
     */
    public AnalyticsEvent copy() {
        AnalyticsEvent newEvent = new AnalyticsEvent();
        newEvent.sequence = this.sequence;
        newEvent.timestamp = this.timestamp;
        newEvent.funId = this.funId;
        newEvent.extJson = this.extJson;
        newEvent.sessionId = this.sessionId;
        newEvent.versionCode = this.versionCode;
        newEvent.versionName = this.versionName;
        newEvent.channelId = this.channelId;
        newEvent.sdkVersion = this.sdkVersion;
        newEvent.txtFlag = this.txtFlag;
        // The copy gets its own map, so putExt on the copy does not change the original's map. A
        // null map stays null, and putExt rebuilds it from extJson.
        newEvent.extMap = extMap == null ? null : new HashMap<>(extMap);
        return newEvent;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Matches the id that SessionManager.createSession gives to the session start event.
     */
    public boolean isSessionsEvent() {
        return "sessions".equals(funId);
    }

    public boolean isNewDeviceEvent() {
        return "$new_deviceid".equals(this.funId);
    }
}
