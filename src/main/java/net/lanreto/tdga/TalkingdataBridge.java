/*
 * Thin static bridge from game calls to TalkingData GA, with each call logged under the tag TDGA.
 * tdGAInit binds the SDK to MainActivity.MAIN_ACTIVITY with the given app and channel ids. Mission
 * begin and completed events are paired by the same missionId string.
 */
package net.lanreto.tdga;

import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TalkingDataGA;

import demo.MainActivity;

public class TalkingdataBridge {
    private static final String TAG = "TDGA";

    public static void tdGAInit(final String appid, final String channelid) {
        Log.i(TAG, "-------tdGAInit:" + appid);
        TalkingDataGA.init(MainActivity.MAIN_ACTIVITY,appid,channelid);
    }

    public static void tdGAAccount(final String accountid,final int lv,final String gameServer) {

        Log.i(TAG, "-------tdGAAccount:" + accountid);
        // setAccount gives back the account object, and the level and game server are then set on
        // that same account.
        TDGAAccount account = TDGAAccount.setAccount(accountid);
        account.setLevel(lv);
        account.setGameServer(gameServer);
    }

    public static void tdGAMissionBegin(final String missionId) {

        Log.i(TAG, "-------tdGAMissionBegin:" + missionId);
        TDGAMission.onBegin(missionId);
    }

    public static void tdGAMissionCompleted(final String missionId) {

        Log.i(TAG, "-------tdGAMissionCompleted:" + missionId);
        TDGAMission.onCompleted(missionId);
    }

    public static void _tdEvent(String eventId) {
        Log.i(TAG, "-------_tdEvent:" + eventId);
        // The event is sent with its id only and carries no extra parameters.
        TalkingDataGA.onEvent(eventId);
    }

}
