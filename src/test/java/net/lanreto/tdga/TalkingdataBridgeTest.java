/*
 * Calls each TalkingdataBridge entry point once, then reads the static fields of TalkingDataGA,
 * TDGAAccount and TDGAMission to check what each call delivered.
 */
package net.lanreto.tdga;

import static org.junit.Assert.assertEquals;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TalkingDataGA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import demo.MainActivity;

/** The TalkingData bridge hands what the script gives it to TalkingData. */
@RunWith(RobolectricTestRunner.class)
public class TalkingdataBridgeTest {

    @Test
    public void initAccountMissionsAndEventReachTalkingData() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // EVENTS is a static list compared exactly below, so it is cleared to count only this
        // test's event.
        TalkingDataGA.EVENTS.clear();

        TalkingdataBridge.tdGAInit("td-app-7", "wifinormal");
        TalkingdataBridge.tdGAAccount("player-9", 12, "server-3");
        // Two missions begin and only m-done completes, so the map must hold "begun" for one and
        // "completed", overwriting "begun", for the other.
        TalkingdataBridge.tdGAMissionBegin("m-begun");
        TalkingdataBridge.tdGAMissionBegin("m-done");
        TalkingdataBridge.tdGAMissionCompleted("m-done");
        TalkingdataBridge._tdEvent("shop_open");

        assertEquals("td-app-7", TalkingDataGA.appId);
        assertEquals("wifinormal", TalkingDataGA.channelId);
        // Accounts are looked up by the account id passed to tdGAAccount.
        TDGAAccount account = TDGAAccount.ACCOUNTS.get("player-9");
        assertEquals(12, account.level);
        assertEquals("server-3", account.gameServer);
        assertEquals("begun", TDGAMission.MISSIONS.get("m-begun"));
        assertEquals("completed", TDGAMission.MISSIONS.get("m-done"));
        assertEquals(Collections.singletonList("shop_open"), TalkingDataGA.EVENTS);
    }
}
