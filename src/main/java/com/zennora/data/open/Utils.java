package com.zennora.data.open;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Utils {

    /**
     * The SDK's own events ("$error", "$u_err", ...) are not logged when sent, so logging them
     * cannot feed itself.
     */
    public static boolean isSilentEvent(String funId) {
        return funId != null && funId.startsWith("$");
    }

    /**
     * A form body: key=value pairs joined by "&", both URL-encoded as UTF-8; a null value is sent
     * empty.
     */
    public static String encodeMap(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
        return sb.toString();
    }
}
