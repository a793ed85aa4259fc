package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zennora.openapi.common.WKCommon;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.CollectionServer;

/** The three upload paths; then the packet's answer, the retry and $u_err. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @BeforeClass
    public static void serverBeforeTheProcessStarts() throws Exception {
        // Started before the application, since start-up uploads happen then.
        standin.StandInServer.start();
    }

    @Test
    public void eventsReachTheServerByPacketFormAndConsole() throws Exception {
        Sdk.server();
        WKData.setDebugMode(true);
        try {
            String buy = NetworkUtils.transformEventId("buy");
            // A non-ASCII ext value must survive the packet encoding unchanged.
            WKData.onEvent("buy", Collections.singletonMap("item", "金币 x10"));
            assertEquals("金币 x10", Sdk.received(buy, e -> "packet".equals(e.via)).ext.getString("item"));

            // With the cache off the upload goes as a form post; restored in finally because the
            // flag is global.
            SdkConfig.cacheEnabled = false;
            WKData.onEvent("buy", Collections.singletonMap("item", "sword"));
            CollectionServer.Event form = Sdk.received(buy, e -> "form".equals(e.via));
            assertEquals("sword", form.ext.getString("item"));
            assertEquals(WKData.getSDKVersion(), form.json.getString("sdk"));
        } finally {
            SdkConfig.cacheEnabled = true;
        }

        // Global mode change, undone only through the debug-mode reset in finally.
        SdkConfig.applyMode(3, Sdk.app()); // data level 2: stored, then sent to the console on MAX_COUNT
        try {
            String win = NetworkUtils.transformEventId("win");
            // Up to 12 events 300 ms apart, stopping once any "win" reaches the server, which is
            // expected to be the one with round "0".
            for (int i = 0; i < 12 && Sdk.find(win, e -> true) == null; i++) {
                WKData.onEvent("win", Map.of("round", "" + i, "ssid", "<unknown ssid>"));
                Thread.sleep(300);
            }
            CollectionServer.Event console = Sdk.received(win, e -> "console".equals(e.via));
            assertEquals("0", console.ext.getString("round"));
            assertEquals("shown as written", "<unknown ssid>", console.ext.getString("ssid"));
            assertEquals("rb shown as bits", "0000", console.ext.getString("rb"));
        } finally {
            WKData.setDebugMode(false);
        }
    }

    /** The answer: code 0 (4 bytes), zf, cf, AES(count, then per pid: pid, length, PidResponse). */
    private static byte[] answer(int zf, int pids, String pidCode, int overstated) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The pid count is a single byte, so only 0 to 255 fit.
        plain.write(pids);
        byte[] pr = PidResponseProto.PidResponse.newBuilder().setCode(pidCode).setMsg("m").build().toByteArray();
        for (int i = 0; i < pids; i++) {
            // Each entry is pid 5034 and the entry length as two big-endian 4-byte ints;
            // overstated inflates the length so the reader runs past the data.
            plain.write(ByteBuffer.allocate(8).putInt(5034).putInt(pr.length + overstated).array());
            plain.write(pr);
        }
        byte[] body = plain.toByteArray();
        // zf 1 gzips the body before encryption, matching the flag byte written below.
        if (zf == 1) {
            body = GzipUtils.compress(body);
        }
        WKCommon common = WKCommon.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RequestEncoder.intToBytes(0));
        // The zf flag byte, then 'a' as cf.
        out.write(new byte[]{(byte) zf, 'a'});
        // Encrypted with WKCommon's key and iv.
        out.write(AesUtils.encryptAes(body, common.getAesKey(), common.getAesIv()));
        return out.toByteArray();
    }

    private static String parse(byte[] data) {
        // The params carry pid 5034 to match the pid inside the answer.
        HashMap<String, String> params = ConfigManager.getInstance().buildEventParams();
        params.put("pid", "5034");
        params.put("dcType", "005034");
        params.put("msg", "[]");
        // Parses the bytes as a 200 result without any network; the helper returns "ok" or the
        // error body.
        Response<String> response = new UploadRequest(UploadConfig.getUploadUrl(), params).parse(new HttpResult(200, data));
        return response.isSuccess ? "ok" : response.errorBody;
    }

    @Test
    public void packetAnswerIsReadPidByPid() throws Exception {
        // Two pids plain and one pid gzipped both parse.
        assertEquals("ok", parse(answer(0, 2, "0", 0)));
        assertEquals("ok", parse(answer(1, 1, "0", 0)));
        // A pid code other than "0" becomes a return error naming its code and msg.
        assertEquals("response return error[code=9,msg=m]", parse(answer(0, 1, "9", 0)));
        // Zero pids gives the unknown error.
        assertEquals("response unknown error", parse(answer(0, 0, "0", 0)));
        // A length overstated by 99 runs past the data.
        assertEquals("response length error", parse(answer(0, 1, "0", 99)));
        // Two bytes cannot hold the 4-byte code; five hold the code and zf but not cf.
        assertEquals("response length error", parse(new byte[]{0, 0}));
        assertEquals("response length error", parse(new byte[]{0, 0, 0, 0, 0}));
        // Code 0 and both flags, but three bytes cannot be decrypted.
        assertEquals("response decrypt error", parse(new byte[]{0, 0, 0, 0, 0, 'a', 1, 2, 3}));
        byte[] notGzip = answer(0, 1, "0", 0);
        // Byte 4 is zf; setting it on an uncompressed body makes the gunzip fail.
        notGzip[4] = 1;
        assertEquals("response unGzip error", parse(notGzip));
        byte[] refused = PidResponseProto.PidResponse.newBuilder().setCode("403").setMsg("sign").build().toByteArray();
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        // A nonzero code is followed by a plain PidResponse whose code and msg fill the error.
        error.write(RequestEncoder.intToBytes(1));
        error.write(refused);
        assertEquals("response code error[code=403,msg=sign]", parse(error.toByteArray()));
        // Field tag 0x0a claims 127 bytes and none follow, so the protobuf cannot be read.
        assertEquals("response protobuf parse error", parse(new byte[]{0, 0, 0, 1, 0x0a, 0x7f}));
    }

    private static boolean send(String funId) throws Exception {
        // sendEvent reports through a callback; the future turns that into a return value bounded
        // at 10 seconds.
        CompletableFuture<Boolean> sent = new CompletableFuture<>();
        EventSender.sendEvent(new AnalyticsEvent(Sdk.app(), funId, null, System.currentTimeMillis(), 0, null),
                Sdk.app(), sent::complete);
        return sent.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aFailedUploadIsTriedTwiceAndEachDistinctErrorGivesOneUErr() throws Exception {
        // Waits for the start-up uploads so their requests are not counted here.
        Sdk.await("the start's uploads", () -> DcdauRecorder.getInstance().readLastReportTime() > 0);
        Sdk.server();
        // The summary below is expected trimmed to "busy".
        CollectionServer.refuse(500, " busy\n");
        assertFalse(send("a"));
        // One failed send makes two requests: the try and one retry.
        assertEquals("one retry", 2, CollectionServer.requests());
        assertFalse(send("b"));
        SdkConfig.cacheEnabled = false;
        try {
            // The same 500 over the form post counts as the same error and adds no new $u_err.
            assertFalse("the form post counts the same error", send("c"));
            CollectionServer.refuse(503, "");
            assertFalse(send("d"));
        } finally {
            SdkConfig.cacheEnabled = true;
        }
        // Four sends at two requests each make 8.
        assertEquals(8, CollectionServer.requests());

        CollectionServer.refuse(0, null);
        for (int i = 0; i < 10 && Sdk.find("$u_err", e -> "503".equals(e.ext.optString("c"))) == null; i++) {
            // Fires MAX_COUNT by hand so the stored $u_err events are uploaded.
            EventRecorder.getInstance(Sdk.app()).onTrigger(Sdk.app(), "MAX_COUNT", -1); // the stored events go out
            Thread.sleep(500);
        }
        CollectionServer.Event busy = Sdk.received("$u_err", e -> "500".equals(e.ext.optString("c")));
        assertEquals("busy", busy.ext.getString("summary"));
        assertEquals("4", busy.ext.getString("size"));
        // The 503 had an empty body, so its $u_err has no summary.
        assertNull(Sdk.find("$u_err", e -> "503".equals(e.ext.optString("c"))).ext.opt("summary"));
        // Two distinct errors, 500 and 503, give exactly two $u_err events.
        assertEquals(2, CollectionServer.events().stream().filter(e -> "$u_err".equals(e.funId)).count());
    }
}
