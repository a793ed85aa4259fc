/*
 * Stand-in for TalkingData's game analytics SDK: keeps and logs what it is given (the app and
 * channel ids, the custom events in order); it sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkingDataGA {
    static final String TAG = "TalkingDataGA";

    public static String appId;
    public static String channelId;
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init " + appId + " " + channelId);
        TalkingDataGA.appId = appId;
        TalkingDataGA.channelId = channelId;
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "onEvent " + eventId);
        EVENTS.add(eventId);
    }
}
