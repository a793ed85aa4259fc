/*
 * Sends a form-encoded parameter map and reports the outcome as a Response<String>. parse accepts
 * a reply only when its JSON body has "retCd" equal to "0". The overridden execute runs the
 * request through Request first. For failures that carry an HttpException, it then asks
 * ErrorCounter to count the status and error body, and may queue an "$u_err" tracking event on
 * TaskExecutor's background thread. Each path returns the response exactly as Request produced it.
 */
package com.zennora.data.open;

import android.text.TextUtils;

import com.zennora.openapi.common.WKCommon;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormUploadRequest extends Request<String> {

    public FormUploadRequest(String url, Map<String, String> params) {
        // encodeMap URL-escapes keys and values as UTF-8, so the string is plain ASCII and
        // getBytes gives the same bytes under any default charset.
        super(1, url, Utils.encodeMap(params).getBytes());
    }

    /**
     * Success needs a UTF-8 JSON body with "retCd" "0"; any other value fails with the body
     * attached.
     */
    @Override
    protected Response<String> parse(HttpResult networkResponse) {
        String result = null;
        try {
            // A null or empty body fails with neither an error nor a body.
            if (networkResponse.data != null && networkResponse.data.length > 0) {
                result = new String(networkResponse.data, "utf-8");
                JSONObject resultjson = new JSONObject(result);
                // A reply without "retCd", or a body that is not JSON, throws JSONException and
                // ends in the catch below.
                if ("0".equals(resultjson.getString("retCd"))) {
                    return Response.success(networkResponse.statusCode, result);
                }
                return Response.failure(networkResponse.statusCode, null, result);
            } else {
                return Response.failure(networkResponse.statusCode, null);
            }
        } catch (UnsupportedEncodingException e) {
            return Response.failure(networkResponse.statusCode, e);
        } catch (JSONException e) {
            // result is always set here, because both JSON calls follow its assignment. At most
            // 200 characters, with newlines removed, are logged.
            String r = result.trim().replaceAll("\n", "");
            Logger.warn("upload result error, res = %s",
                    r.length() > 200 ? r.substring(0, 200) : r);
            return Response.failure(networkResponse.statusCode, e);
        } catch (Throwable e) {
            return Response.failure(networkResponse.statusCode, e);
        }
    }

    @Override
    public Response<String> execute() {
        // Unknown-host and timeout errors are returned without being counted.
        final Response<String> response = super.execute();

        if (response.isSuccess ||
                response.error instanceof UnknownHostException ||
                response.error instanceof SocketTimeoutException) {
            return response;
        }

        // Only HttpException failures are counted; parse failures and other errors fall through to
        // the last return untouched.
        if (response.error instanceof HttpException) {
            final HttpException exception = (HttpException) response.error;
            //针对接口返回错误码和错误信息进行统计
            if (ErrorCounter.getInstance().count(exception.statusCode, exception.errorBody) == 1) {
                TaskExecutor.execute(new Task() {
                    @Override
                    public void execute() {
                        WKCommon.getInstance().getApplication().getApplicationContext();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("c", exception.statusCode + "");
                        if (!TextUtils.isEmpty(exception.errorBody)) {
                            // "  bad\nreq " becomes "badreq", so size reports 6. Size is the full
                            // cleaned length, taken before summary is cut to 200 characters.
                            String errorBody = exception.errorBody.trim().replaceAll("\n", "");
                            params.put("size", errorBody.length() + "");
                            if (errorBody.length() > 200)
                                errorBody = errorBody.substring(0, 200);
                            params.put("summary", errorBody);
                        }
                        // "$u_err" starts with "$", so Utils.isSilentEvent treats it as one of the
                        // SDK's own events.
                        EventTracker
                                .track("$u_err", params,
                                        System.currentTimeMillis(), -1);
                    }
                });
            }
            return response;
        }

        return response;
    }
}
