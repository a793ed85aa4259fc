/*
 * Drives the GDT Banner and RewardVideo under Robolectric. Time passes only through idle, which
 * moves the main looper's clock by whole seconds, and each step checks the callbacks the ads sent
 * to the script through ExportJavaFunction.ANSWERS. setUp builds MainActivity, whose onCreate
 * stores the activity in the gdtunion Config, then sets the three ids and empties the answer list.
 * assertAnswers clears the list after every check, so each check sees only the answers made since
 * the previous one.
 */
package com.selbezo.ads.gdtunion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import demo.MainActivity;
import layaair.game.browser.ExportJavaFunction;
import layaair.game.browser.ExportJavaFunction.Answer;

/** The GDT banner and reward video as the script drives them. */
@RunWith(RobolectricTestRunner.class)
public class GdtAdsTest {
    /**
     * The activity's content frame; the banner and the video screen are each found as its newest
     * child.
     */
    private ViewGroup content;

    @Before
    public void setUp() {
        content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        Config.setAPPID("gdt-app-1");
        Config.setBANNERID("gdt-banner-2");
        Config.setRVID("gdt-rv-3");
        // ANSWERS is static and outlives a test, so each test starts from an empty list.
        ExportJavaFunction.ANSWERS.clear();
    }

    @Test
    public void bannerAtTheBottomRefreshesClosesAndIsDestroyed() {
        Banner banner = new Banner();
        // A refresh of 30 matches the idle(30) below, which is expected to bring exactly one more
        // receive and exposure.
        banner.setRefresh(30);
        banner.setShowClose(true);
        banner.loadAD();
        idle(0);
        BannerView view = (BannerView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The banner is expected centered at the bottom and as wide as its parent.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertAnswers(banner, "onADReceiv", "onADExposure");

        // Child 0 is treated as the ad body, and child 1 as the close button that
        // setShowClose(true) adds.
        view.getChildAt(0).performClick();
        idle(30);
        assertAnswers(banner, "onADClicked", "onADReceiv", "onADExposure");

        view.getChildAt(1).performClick();
        // A full 60 seconds after the close bring only onADClosed, so closing also stops the
        // 30-second refresh.
        idle(60);
        assertAnswers(banner, "onADClosed");

        banner.destroy();
        idle(0);
        // After destroy the view must be detached from the content frame.
        assertNull(view.getParent());
    }

    @Test
    public void rewardVideoLoadsShowsOnceRewardsAndCloses() {
        RewardVideo video = new RewardVideo();
        video.loadAD();
        idle(0);
        assertAnswers(video, "onADLoad", "onVideoCached");
        // Robolectric's clock moves only when the looper is idled, so now still equals the load
        // time. Expiry is expected 30 × 60 × 1000 = 1,800,000 ms after it.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000L, video.getExpireTimestamp());
        assertFalse(video.isExpired());
        assertFalse(video.hasShown());

        video.showAD();
        idle(0);
        assertAnswers(video, "onADShow", "onADExpose");
        assertTrue(video.hasShown());
        // The video is expected to finish within 15 simulated seconds and then grant the reward.
        idle(15);
        assertAnswers(video, "onVideoComplete", "onReward");

        ViewGroup screen = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Child 1 of the video screen acts as its close control, and closing detaches the whole
        // screen.
        screen.getChildAt(1).performClick();
        assertAnswers(video, "onADClose");
        assertNull(screen.getParent());

        video.showAD();
        idle(0);
        // A second show of a video already shown is expected to answer onError with the code 5001
        // instead of playing again.
        assertEquals("onError", ExportJavaFunction.ANSWERS.get(0).method);
        assertEquals(5001, ExportJavaFunction.ANSWERS.get(0).value);
    }

    @Test
    public void rewardVideoIsExpiredOneSecondBeforeItsTimestamp() {
        RewardVideo video = new RewardVideo();
        video.loadAD();
        idle(0);
        // This is the time left until one second before expiry: 1,800,000 - 1000 = 1,799,000 ms
        // just after loading. Idling exactly that long lands on the boundary, where isExpired is
        // still false, and one more millisecond makes it true.
        long untilMargin = video.getExpireTimestamp() - 1000 - SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(untilMargin));
        assertFalse(video.isExpired());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(video.isExpired());
    }

    /**
     * Advances the looper's clock and runs every task that falls due in that time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The script received these answers (null values) from target, in order; then forgets them. */
    private static void assertAnswers(Object target, String... methods) {
        List<String> got = new ArrayList<>();
        for (Answer answer : ExportJavaFunction.ANSWERS) {
            // Every answer must come from the ad object under test, not from another instance.
            assertSame(target, answer.target);
            got.add(answer.method + (answer.value == null ? "" : "(" + answer.value + ")"));
        }
        assertEquals(List.of(methods), got);
        ExportJavaFunction.ANSWERS.clear();
    }
}
