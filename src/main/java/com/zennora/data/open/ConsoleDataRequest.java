/*
 * Builds an HTML summary of an event batch and posts it as a form with the fields "userid" and
 * "data". The constructor copies the params, renders a header from "ts" and "mapSP", then one line
 * per entry of the "msg" JSON array, and encodes the result as the request body. parse treats a
 * JSON reply whose "code" is "0" as success. Any other reply, an empty body or an unreadable body
 * is a failure.
 */
package com.zennora.data.open;

import android.content.Context;
import android.text.TextUtils;

import com.zennora.openapi.common.wkid.WKID;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that turns an event batch into an HTML summary and posts it as form data; EventUploader
 * uses it when SdkConfig.dataLevel is 2.
 */
public class ConsoleDataRequest extends Request<String> {

    public ConsoleDataRequest(Context context, Map<String, String> params) {
        // The body is built once, here, from a copy of params, so later changes to the caller's
        // map do not reach the request. A NumberFormatException or StringIndexOutOfBoundsException
        // raised while rendering is not caught on the way and leaves this constructor.
        super(1, "http://console.example/sdk-console/console/sendConsoleData",
                buildRequestBody(context, new HashMap<>(params)));
    }

    @Override
    protected Response<String> parse(HttpResult result) {
        try {
            // A null or empty body is a failure with no cause. A body that is not JSON, or that
            // has no "code", throws a JSONException that is caught below and returned as a failure
            // carrying it.
            if (result.data != null && result.data.length > 0) {
                String result2string = new String(result.data, "utf-8");
                JSONObject resultjson = new JSONObject(result2string);
                // On Android's org.json, getString also turns a numeric 0 into "0", so both forms
                // count as success.
                if ("0".equals(resultjson.getString("code"))) {
                    return Response.success(result.statusCode, result2string);
                }
                return Response.failure(result.statusCode, null, result2string);
            }
            return Response.failure(result.statusCode, null);
        } catch (Throwable throwable) {
            return Response.failure(result.statusCode, throwable);
        }
    }

    private static byte[] buildRequestBody(Context context, Map<String, String> params) {
        String out = buildMessageHtml(params);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", WKID.getInstance().get(context));
        // The HTML is URL-encoded with the platform default charset before it goes into the map
        // that Utils.encodeMap serialises.
        map.put("data", URLEncoder.encode(out));
        return Utils.encodeMap(map).getBytes();
    }

    /**
     * The layout is a break, the header, a break, the messages, then a closing break.
     */
    private static String buildMessageHtml(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("<br/>");
        appendHeader(sb, params);
        sb.append("<br/>");
        appendMessages(sb, params);
        sb.append("<br/>");
        return sb.toString();
    }

    private static StringBuilder appendMessages(StringBuilder sb, Map<String, String> params) {
        JSONArray array;
        try {
            // "msg" must be a JSON array string. If it cannot be parsed, the whole message section
            // is left out and only the header is sent.
            array = new JSONArray(params.get("msg"));
            for (int i=0; i<array.length(); i++) {
                try {
                    // An element that is not an object throws before anything is written for it,
                    // so it adds no break and the following events are still rendered.
                    appendEvent(sb, array.getJSONObject(i));
                    sb.append("<br/>");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sb;
    }

    private static StringBuilder appendEvent(StringBuilder sb, JSONObject event) {
        // A new formatter is made on each call and uses the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        try {
            // "cts" is read as a string and parsed as a long. A missing key ends this event before
            // any output, though appendMessages still adds the break. A non-numeric value throws
            // NumberFormatException, which nothing here catches.
            String cts = formatter.format(new Date(Long.valueOf(event.getString("cts"))));
            sb = appendStyledText(sb, cts, "", false, "#709988");
            sb = appendColoredField(sb, event, "seq", "#7FA483");
            sb = appendColoredField(sb, event, "ss", "#7FA483");
            sb = appendColoredField(sb, event, "funId", "#FF5733");

            String extStr = event.optString("ext", null);
            if (!TextUtils.isEmpty(extStr)) {
                // "ext" must itself hold a JSON object string. If it is malformed, rendering of
                // this event stops here and "sid" is not written.
                JSONObject ext = new JSONObject(extStr);
                if (ext.has("rb")) { //转换rb
                    ext.put("rb", new BitArray(ext.getString("rb")).toString());
                }
                // Every backslash is stripped from the JSON text, so an escaped slash such as a\/b
                // shows as a/b.
                sb = appendStyledText(sb, ext.toString().replaceAll("\\\\", ""), "ext: ", false, "#9B7FA4");
            }

            if (event.has("sid")) {
                String sid = event.getString("sid");
                if (!TextUtils.isEmpty(sid)) {
                    // Only the characters from index 27 onwards are shown. A sid of fewer than 27
                    // characters throws StringIndexOutOfBoundsException, which nothing here
                    // catches.
                    sb = appendText(sb, sid.substring(27), "sid: ");
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return sb;
    }

    /**
     * Header: the "ts" millis as a full date with no indent, then the mapSP keys written by
     * EventUploader.fillSessionInfo. "ts" must parse as a long, or NumberFormatException leaves
     * the constructor.
     */
    private static StringBuilder appendHeader(StringBuilder sb, Map<String, String> params) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String ts = formatter.format(new Date(Long.valueOf(params.get("ts"))));
        // Passing true means the date gets no four-space indent, unlike every other item.
        sb = appendPlainText(sb, ts, "", true);

        JSONObject mapSP;
        try {

            // If "mapSP" cannot be parsed, the header holds only the date.
            mapSP = new JSONObject(params.get("mapSP"));
            // The keys are written in the fixed order lt, ub, netModel, capSsid, us, and absent
            // keys are skipped.
            sb = appendField(sb, mapSP, "lt");
            if (mapSP.has("ub")) {
                sb = appendText(sb, new BitArray(mapSP.getString("ub")).toString(), "ub: ");
            }
            sb = appendField(sb, mapSP, "netModel");
            sb = appendField(sb, mapSP, "capSsid");
            sb = appendField(sb, mapSP, "us");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb;
    }

    private static StringBuilder appendField(StringBuilder sb, JSONObject mapSP, String key) {
        return appendColoredField(sb, mapSP, key, "#70865D");
    }

    /**
     * An absent key writes nothing, and a failed read is dropped without output or logging.
     */
    private static StringBuilder appendColoredField(StringBuilder sb, JSONObject mapSP, String key, String color) {
        try {
            if (mapSP.has(key)) {
                sb = appendColoredText(sb, mapSP.getString(key), key + ": ", color);
            }
        } catch (JSONException e) {

        }
        return sb;
    }

    private static StringBuilder appendText(StringBuilder sb, String text, String header) {
        return appendPlainText(sb, text, header, false);
    }

    private static StringBuilder appendColoredText(StringBuilder sb, String text, String header, String color) {
        return appendStyledText(sb, text, header, false, color);
    }

    /**
     * This default colour is the same one appendField uses.
     */
    private static StringBuilder appendPlainText(StringBuilder sb, String text, String header, boolean bold) {
        return appendStyledText(sb, text, header, bold, "#70865D");
    }

    /**
     * The bold flag only controls the four-space indent; no bold markup is emitted. The header is
     * appended as it is, the text HTML-escaped.
     */
    private static StringBuilder appendStyledText(StringBuilder sb, String text, String header, boolean bold, String color) {
        if (!bold) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        }
        sb.append(header);
        sb.append(fontTag(color));
        // Only the text is escaped. Every header passed in this class is a literal label.
        sb.append(TextUtils.htmlEncode(text));
        sb.append("</font>");
        return sb;
    }

    private static String fontTag(String color) {
        return "<font color=\"" + color + "\">";
    }
}
