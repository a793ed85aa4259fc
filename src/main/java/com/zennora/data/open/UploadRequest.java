package com.zennora.data.open;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zennora.openapi.common.WKCommon;

import java.util.HashMap;
import java.util.Map;

public class UploadRequest extends Request<String> {

    public UploadRequest(@NonNull String url, @NonNull Map<String, String> dynamicEvent) {
        super(1, url, buildBody(dynamicEvent));
        headers.put("Content-Type", "application/octet-stream");
        headers.put("User-Agent", "a");
    }

    private static byte[] buildBody(Map<String, String> dynamicEvent) {
        DynamicEventProto.DynamicEvent.Builder event = DynamicEventProto.DynamicEvent.newBuilder();
        event.setDcType(dynamicEvent.get("dcType"));
        event.setMsg(dynamicEvent.get("msg"));

        return RequestEncoder.encodePacket(dynamicEvent.get("pid"), dynamicEvent, event.build().toByteArray());
    }

    @Override
    public Response<String> execute() {
        Response<String> resp = super.execute();
        if (!resp.isSuccess) {
            if (resp.error instanceof HttpException) {
                final HttpException exception = (HttpException) resp.error;
                int count = ErrorCounter.getInstance().count(exception.statusCode, exception.errorBody);
                Logger.d("upload error[code = %d, msg = %s], count = %d", exception.statusCode, exception.errorBody, count);
                if (count == 1) {
                    TaskExecutor.execute(new Task() {
                        @Override
                        public void execute() {
                            WKCommon.getInstance().getApplication().getApplicationContext();
                            Map<String, String> attrs = new HashMap<>();
                            attrs.put("c", "" + exception.statusCode);
                            if (!TextUtils.isEmpty(exception.errorBody)) {
                                int limit = 200;
                                String s = exception.errorBody.trim().replaceAll("\n", "");
                                attrs.put("size", "" + s.length());
                                attrs.put("summary", s.length() > limit ? s.substring(0, limit) : s);
                            }
                            EventTracker.track("$u_err", attrs, System.currentTimeMillis(), -1);
                        }
                    });
                }
            } else {
                Logger.error(resp.error, resp.errorBody);
            }
        }
        return resp;
    }

    @Override
    protected Response<String> parse(HttpResult result) {
        byte[] data = result.data;

        // 获取第一个字段
        byte[] responseCode = new byte[4];
        if (data == null || data.length < responseCode.length) {
            return Response.failure(-100, null, "response length error");
        }
        System.arraycopy(data, 0, responseCode, 0, responseCode.length);
        final int code = RequestEncoder.bytesToInt(responseCode);
        Logger.d("response code = " + code);
        if (code == 0) {
            return parseSuccess(data, responseCode.length);
        } else {
            return parseError(data, responseCode.length);
        }
    }

    private Response<String> parseSuccess(byte[] result, int index) {
        // 获取第二、三个字段
        if (result.length - index < 2) {
            return Response.failure(-100, null, "response length error");
        }
        byte zf = result[index++];
        byte cf = result[index++];
        Logger.d("response zf = %d, cf = %c", zf, cf);

        // 获取第四个字段body
        byte[] body = new byte[result.length - index];
        System.arraycopy(result, index, body, 0, body.length);

        byte[] descryptResponse = AesUtils.decryptAes(
                body, WKCommon.getInstance().getAesKey(), WKCommon.getInstance().getAesIv());
        if (descryptResponse == null || descryptResponse.length == 0) {
            return Response.failure(-100, null, "response decrypt error");
        }

        if (zf == 1) {
            descryptResponse = GzipUtils.decompress(descryptResponse);
            if (descryptResponse == null || descryptResponse.length == 0) {
                return Response.failure(-100, null, "response unGzip error");
            }
        }

        int pidTotal = descryptResponse[0];
        int pidIndex = 0;
        int start = 1;
        while (pidIndex < pidTotal) {
            if (descryptResponse.length - start < 8) {
                return Response.failure(-100, null, "response length error");
            }
            byte[] pidBytes = new byte[4];
            System.arraycopy(descryptResponse, start, pidBytes, 0, pidBytes.length);
            start += pidBytes.length;

            byte[] lengthBytes = new byte[4];
            System.arraycopy(descryptResponse, start, lengthBytes, 0, lengthBytes.length);
            start += lengthBytes.length;

            int pidLength = RequestEncoder.bytesToInt(lengthBytes);
            if (pidLength < 0 || pidLength > descryptResponse.length - start) {
                return Response.failure(-100, null, "response length error");
            }
            byte[] responseBytes = new byte[pidLength];
            System.arraycopy(descryptResponse, start, responseBytes, 0, responseBytes.length);
            start += responseBytes.length;
            try {
                PidResponseProto.PidResponse pr = PidResponseProto.PidResponse.parseFrom(responseBytes);
                Logger.d("pidResponse[code = %s, msg = %s]", pr.getCode(), pr.getMsg());
                if (!"0".equals(pr.getCode())) {
                    return Response.failure(-100, null, String.format("response return error[code=%s,msg=%s]", pr.getCode(), pr.getMsg()));
                }
            } catch (InvalidProtocolBufferException e) {
                return Response.failure(-100, null, "response protobuf parse error");
            }

            pidIndex++;
        }
        if (pidIndex > 0) {
            return Response.success(200, null);
        }

        return Response.failure(-100, null, "response unknown error");
    }

    private Response<String> parseError(byte[] result, int index) {
        byte[] body = new byte[result.length - index];
        System.arraycopy(result, index, body, 0, body.length);
        try {
            PidResponseProto.PidResponse pr = PidResponseProto.PidResponse.parseFrom(body);
            return Response.failure(-100, null, String.format("response code error[code=%s,msg=%s]", pr.getCode(), pr.getMsg()));
        } catch (InvalidProtocolBufferException e) {
            return Response.failure(-100, null, "response protobuf parse error");
        }
    }
}
