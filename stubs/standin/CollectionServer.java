/*
 * Stand-in: the analytics collection server (StandInServer dispatches every host but the pay
 * server here). It decodes the three uploads the SDK sends - the binary packet (UploadRequest:
 * header, gzip, AES with the app's key and iv, protobuf), the form post (FormUploadRequest, plain or
 * "ed"-encrypted) and the console post (ConsoleDataRequest's HTML) - keeps and prints their events,
 * and answers in the form each request's parse reads. Only a test's own call to refuse() makes it
 * answer an error instead.
 */
package standin;

import com.zennora.data.open.DynamicEventProto;
import com.zennora.data.open.HeaderProto;
import com.zennora.data.open.PayloadProto;
import com.zennora.data.open.PidResponseProto;
import com.zennora.openapi.common.WKCommon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CollectionServer {

    private static final String UPLOAD_PATH = "/sdk-collect/data/upload";
    private static final String CONSOLE_PATH = "/sdk-console/console/sendConsoleData";

    /** One event as received: the way it came ("packet", "form" or "console") and its fields. */
    public static class Event {
        public final String via;
        public final String funId;
        /** The event's "ext", parsed (empty when it has none). */
        public final JSONObject ext;
        public final JSONObject json;

        Event(String via, JSONObject json) throws Exception {
            this.via = via;
            this.json = json;
            this.funId = json.optString("funId", null);
            this.ext = new JSONObject(json.optString("ext", "{}"));
        }

        @Override
        public String toString() {
            return via + " " + json;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static int requests;
    private static int refuseStatus;
    private static String refuseBody;

    /** The events of every accepted upload so far, oldest first. */
    public static synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    /** How many uploads have reached the server, accepted or refused. */
    public static synchronized int requests() {
        return requests;
    }

    /** Forgets the events and the request count, and accepts again. */
    public static synchronized void clear() {
        events.clear();
        requests = 0;
        refuseStatus = 0;
    }

    /** Answers every upload with this HTTP status and body (keeping none) until status 0 is set. */
    public static synchronized void refuse(int status, String body) {
        refuseStatus = status;
        refuseBody = body;
    }

    public static StandInServer.Reply handle(String method, String path, String contentType, byte[] body) throws Exception {
        String via;
        List<JSONObject> received;
        List<Integer> pids = new ArrayList<>();
        if (CONSOLE_PATH.equals(path)) {
            via = "console";
            received = decodeConsole(body);
        } else if (UPLOAD_PATH.equals(path) && "application/octet-stream".equals(contentType)) {
            via = "packet";
            received = decodePacket(body, pids);
        } else if (UPLOAD_PATH.equals(path)) {
            via = "form";
            received = decodeForm(body);
        } else {
            return new StandInServer.Reply(404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
        }
        synchronized (CollectionServer.class) {
            requests++;
            if (refuseStatus != 0) {
                System.out.println("[collection server] " + via + " upload of " + received.size() + " events refused: " + refuseStatus);
                return new StandInServer.Reply(refuseStatus, "text/plain",
                        refuseBody == null ? new byte[0] : refuseBody.getBytes(StandardCharsets.UTF_8));
            }
            for (JSONObject json : received) {
                Event event = new Event(via, json);
                events.add(event);
                System.out.println("[collection server] " + event);
            }
        }
        switch (via) {
            case "console":
                return json("{\"code\":\"0\"}");
            case "form":
                return json("{\"retCd\":\"0\"}");
            default:
                return new StandInServer.Reply(200, "application/octet-stream", packetAnswer(pids));
        }
    }

    private static StandInServer.Reply json(String text) {
        return new StandInServer.Reply(200, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- binary packet: 0, header length, header, AES(gzip(count, payload length, payload, (pid, length, event)...))

    private static List<JSONObject> decodePacket(byte[] body, List<Integer> pids) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(body);
        in.get();
        byte[] header = new byte[in.getInt()];
        in.get(header);
        System.out.println("[collection server] packet header " + HeaderProto.Header.parseFrom(header).toString().replace('\n', ' '));
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);

        ByteBuffer plain = ByteBuffer.wrap(gunzip(aes(Cipher.DECRYPT_MODE, sealed)));
        int parts = plain.get();
        byte[] payload = new byte[plain.getInt()];
        plain.get(payload);
        System.out.println("[collection server] packet payload " + PayloadProto.Payload.parseFrom(payload).toString().replace('\n', ' '));
        List<JSONObject> received = new ArrayList<>();
        for (int i = 1; i < parts; i++) {
            int pid = plain.getInt();
            pids.add(pid);
            byte[] data = new byte[plain.getInt()];
            plain.get(data);
            DynamicEventProto.DynamicEvent event = DynamicEventProto.DynamicEvent.parseFrom(data);
            System.out.println("[collection server] pid " + pid + " dcType " + event.getDcType());
            addAll(received, new JSONArray(event.getMsg()));
        }
        return received;
    }

    /** 0, zf 0 (not gzipped), cf, then AES of: count, then per pid its id, length and PidResponse "0". */
    private static byte[] packetAnswer(List<Integer> pids) throws Exception {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(pids.size());
        byte[] ok = PidResponseProto.PidResponse.newBuilder().setCode("0").setMsg("ok").build().toByteArray();
        for (int pid : pids) {
            answer.write(ByteBuffer.allocate(8).putInt(pid).putInt(ok.length).array());
            answer.write(ok);
        }
        byte[] clear = answer.toByteArray();
        byte[] padded = new byte[(clear.length + 15) / 16 * 16];
        System.arraycopy(clear, 0, padded, 0, clear.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 0, 0, 'a'});
        out.write(aes(Cipher.ENCRYPT_MODE, padded));
        return out.toByteArray();
    }

    /** AES/CBC without padding, with the app's key and iv; the SDK pads with zero bytes itself. */
    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(WKCommon.getInstance().getAesKey().getBytes(), "AES"),
                new IvParameterSpec(WKCommon.getInstance().getAesIv().getBytes()));
        return cipher.doFinal(data);
    }

    /** The zero bytes of the AES padding after the gzip member end the stream. */
    private static byte[] gunzip(byte[] data) throws IOException {
        return StandInServer.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    // ---- form post: key=value pairs; with "ed", the params are hex(AES(Uri-encoded JSON, space padded))

    private static List<JSONObject> decodeForm(byte[] body) throws Exception {
        Map<String, String> form = parseForm(body);
        JSONObject params;
        if (form.containsKey("ed")) {
            String ed = form.get("ed");
            byte[] sealed = new byte[ed.length() / 2];
            for (int i = 0; i < sealed.length; i++) {
                sealed[i] = (byte) Integer.parseInt(ed.substring(2 * i, 2 * i + 2), 16);
            }
            String text = new String(aes(Cipher.DECRYPT_MODE, sealed), StandardCharsets.UTF_8).trim();
            params = new JSONObject(URLDecoder.decode(text, "UTF-8"));
        } else {
            params = new JSONObject(form);
        }
        System.out.println("[collection server] form pid " + form.get("pid") + " sign " + form.get("sign")
                + " mapSP " + params.optString("mapSP"));
        List<JSONObject> received = new ArrayList<>();
        addAll(received, new JSONArray(params.getString("msg")));
        return received;
    }

    private static Map<String, String> parseForm(byte[] body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void addAll(List<JSONObject> received, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            received.add(array.getJSONObject(i));
        }
    }

    // ---- console post: userid and data (the URL-encoded HTML summary: header line, then one line per event)

    private static final Pattern FIELD = Pattern.compile("(?:(\\w+): )?<font color=\"[^\"]*\">(.*?)</font>", Pattern.DOTALL);

    private static List<JSONObject> decodeConsole(byte[] body) throws Exception {
        Map<String, String> form = parseForm(body);
        String html = URLDecoder.decode(form.get("data"), "UTF-8");
        List<JSONObject> received = new ArrayList<>();
        boolean header = true;
        for (String line : html.split("<br/>")) {
            if (line.isEmpty()) {
                continue;
            }
            JSONObject fields = new JSONObject();
            Matcher m = FIELD.matcher(line);
            while (m.find()) {
                fields.put(m.group(1) == null ? (header ? "ts" : "cts") : m.group(1), shown(m.group(2)));
            }
            if (header) {
                System.out.println("[collection server] console user " + form.get("userid") + " " + fields);
                header = false;
            } else {
                received.add(fields);
            }
        }
        return received;
    }

    /** The text a browser shows for this HTML: tags dropped, escapes read back. */
    private static String shown(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
