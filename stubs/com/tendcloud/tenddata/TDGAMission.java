/*
 * Stand-in for TalkingData's game missions: keeps and logs each mission's state (MISSIONS: id to
 * "begun" or "completed"); it sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TDGAMission {
    public static final Map<String, String> MISSIONS = new ConcurrentHashMap<>();

    public static void onBegin(String missionId) {
        Log.i(TalkingDataGA.TAG, "mission begun " + missionId);
        MISSIONS.put(missionId, "begun");
    }

    public static void onCompleted(String missionId) {
        Log.i(TalkingDataGA.TAG, "mission completed " + missionId);
        MISSIONS.put(missionId, "completed");
    }
}
