package com.zennora.data.open;

import android.content.Context;
import android.util.Pair;

import com.zennora.openapi.common.utils.WkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics batches. It keeps the sequence ids of the last successful delayed batch so that
 * they are not sent again.
 */
public class EventUploader {

    private static Set<String> sentEventIds = new HashSet<String>();
    private static Set<String> skippedEventIds = new HashSet<String>();

    /**
     * With delay, an event whose sequence is in sentEventIds is skipped. If every event is
     * skipped, the batch is empty and false is returned.
     */
    static boolean sendEvents(List<AnalyticsEvent> events, Context context, boolean delay) {
        if (events == null || events.size() == 0) {
            return false;
        }

        List<String> batchEventIds = new ArrayList<String>();
        JSONArray batchEventArray = new JSONArray();
        for (AnalyticsEvent event : events) {
            if (delay) {
                String eventId = event.sequence + "";
                synchronized (EventUploader.class) {
                    if (sentEventIds.contains(eventId)) {
                        skippedEventIds.add(eventId);
                        continue;
                    }
                }
                // The id is recorded before toJson, so an event without JSON still counts as sent
                // after a success.
                batchEventIds.add(event.sequence + "");
            }

            final JSONObject msgJson = event.toJson();
            if (msgJson == null) {
                continue;
            }
            batchEventArray.put(msgJson);
        }

        return uploadBatch(batchEventArray, batchEventIds, context, delay);
    }

    private static boolean uploadBatch(JSONArray data, List<String> eventIds, Context context, boolean deleteOnSuccess) {
        if (data == null || data.length() == 0) {
            return false;
        }

        // retry 1 allows one more attempt after a failure.
        final Response<String> response = doUpload(UploadConfig.getUploadUrl(), data, context, 1, deleteOnSuccess);
        if (!response.isSuccess) {
            // upload failed
            return false;
        }

        if (deleteOnSuccess) {
            // Reports how many events went out. This is the same count buildPayload numbered ss
            // over, starting from getSeqs().second.
            SequenceStore.getInstance().addSeqs(context, data.length());
            synchronized (EventUploader.class) {
                // The set is replaced, not grown: afterwards it holds this batch plus every id
                // skipped so far.
                sentEventIds.clear();
                sentEventIds.addAll(skippedEventIds);
                sentEventIds.addAll(eventIds);
            }
        }

        return true;
    }

    /**
     * The first call passes withOutReqTime false and the retry passes true. uploadEnd is reached
     * only on success.
     */
    private static Response<String> doUpload(String uploadUrl, JSONArray data, Context context, int retry, boolean delay) {
        if (data == null || data.length() == 0) {
            return null;
        }

        boolean isConsoleMode = (SdkConfig.dataLevel == 2);
        // build request
        final HashMap<String, String> params = buildPayload(data, context, retry != 1, delay, isConsoleMode);
        if (params == null || params.isEmpty()) {
            return null;
        }

        // send http data
        UploadTimeStats.getInstance().uploadStart();

        Response<String> response;
        // The branch order matches buildPayload: console mode wins over cacheEnabled, and only the
        // FormUploadRequest path gets params wrapped by ConfigManager.signEvent.
        if (isConsoleMode) { //Console数据回流模式
            response = new ConsoleDataRequest(context, params).execute();
        } else if (SdkConfig.cacheEnabled){
            response = new UploadRequest(uploadUrl, params).execute();
        } else {
            response = new FormUploadRequest(uploadUrl, params).execute();
        }
        if (TestEventSender.getInstance().isProviderAvailable()) {
            TestEventSender.getInstance().sendTestEvent(context, new TestEventSender.TestEventRecord(context, uploadUrl,
                    response.isSuccess ? response.result : response.errorBody, System.currentTimeMillis()));
        }

        if (response.isSuccess) {
            UploadTimeStats.getInstance().uploadEnd(response.isSuccess);
            return response;
        }

        // Retry..
        if (retry > 0) {
            return doUpload(uploadUrl, data, context, retry - 1, delay);
        }
        return response;
    }

    /**
     * Writes "ss" into each message's ext in place. For example, with getSeqs().second at 40, a
     * batch of three gets 41, 42 and 43. On a retry, ext is parsed again and ss is overwritten, so
     * nothing is duplicated.
     */
    private static HashMap<String, String> buildPayload(JSONArray data, Context context, boolean withOutReqTime, boolean delay, boolean isConsoleMode) {
        Pair<Long, Long> sequenceInfo = SequenceStore.getInstance().getSeqs(context);

        for (int i = 0; i < data.length(); i++) {
            String ss = "" + (sequenceInfo.second + 1 + i);
            try {
                JSONObject msg = data.getJSONObject(i);
                JSONObject ext = new JSONObject(msg.optString("ext", "{}"));
                ext.putOpt("ss", ss);
                if (ext.length() > 0) {
                    msg.putOpt("ext", ext.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String msg = data.toString();

        final HashMap<String, String> params = ConfigManager.getInstance().buildEventParams();
        params.put("pid", UploadConfig.getPid());
        params.put("dcType", "005034");
        params.put("msg", msg);

        fillSessionInfo(params, context, withOutReqTime, delay, data.length());

        if (SdkConfig.cacheEnabled){
            return params;
        }

        if (isConsoleMode) { //Console数据回流模式
            return params;
        }

        return ConfigManager.getInstance().signEvent(UploadConfig.getPid(), params);
    }

    /**
     * "us" is added only for delayed batches. Any failure is logged, and mapSP is still sent with
     * the keys set so far.
     */
    private static void fillSessionInfo(HashMap<String, String> params, Context context, boolean withOutReqTime, boolean delay, int length) {
        if (params == null) {
            return;
        }

        final JSONObject sessionInfo = new JSONObject();
        try {
            if (UploadTimeStats.getInstance().getUploadTime() > 0) {
                sessionInfo.put("lt", String.valueOf(UploadTimeStats.getInstance().getUploadTime()));
            }
            sessionInfo.put("vc", String.valueOf(WkUtils.getVersionCode(context)));
            sessionInfo.put("vn", WkUtils.getVersionName(context));
            sessionInfo.put("ub", NetworkHelper.resolve(context, withOutReqTime).toHex());
            if (delay) {
                sessionInfo.put("us", String.valueOf(SequenceStore.getInstance().getSeqs(context).first));
            }
        } catch (Throwable e) {
            Logger.error(e);
        }

        params.put("mapSP", sessionInfo.toString());
    }
}
