/*
 * Drives the Toutiao AdNative banner and reward video under Robolectric, moving the main looper's
 * clock by whole seconds and comparing the answers it sent to the script through
 * ExportJavaFunction.ANSWERS. Each test builds MainActivity, which stores itself in the toutiao
 * Config. It then sets the app id, app name and both code ids, and makes a fresh AdNative.
 * assertAnswers checks that every answer came from that object, and clears the list so the next
 * check starts empty.
 */
package com.selbezo.ads.toutiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import demo.MainActivity;
import layaair.game.browser.ExportJavaFunction;
import layaair.game.browser.ExportJavaFunction.Answer;

/** The Toutiao banner and reward video as the script drives them, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AdNativeTest {
    private MainActivity main;
    private ViewGroup content;
    /**
     * A new instance for each test; every answer must name it as its target.
     */
    private AdNative ads;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = main.findViewById(android.R.id.content);
        Config.setAPPID("tt-app-1");
        Config.setAPPNAME("tt-game");
        Config.setBANNERCODEID("tt-banner-2");
        Config.setRVCODEID("tt-rv-3");
        ads = new AdNative();
        ExportJavaFunction.ANSWERS.clear();
    }

    @Test
    public void bannerSizedToTheRatioSlidesAndIsDestroyed() {
        // The expected height is the screen width scaled by 150/600, for example 1080 px wide
        // gives 270 px. The 30000 interval is matched by the idle(30) below, which brings one more
        // onBannerShow.
        ads.loadBannerAd(600, 150, 30000);
        idle(0);
        View banner = lastChild();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        // The test multiplies before dividing, because 150 / 600 alone is 0 in integer arithmetic.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels * 150 / 600, params.height);
        assertAnswers("onBannerAdLoad", "onBannerShow");

        idle(30);
        assertAnswers("onBannerShow");

        ads.destroyBannerAd();
        // Destroy detaches the banner at once, without any idling.
        assertNull(banner.getParent());
    }

    @Test
    public void bannerKeepsNoSlideWithIntervalZeroAndDislikeRemovesIt() {
        // With an interval of 0 the banner does not refresh: 120 idle seconds add no further
        // onBannerShow.
        ads.loadBannerAd(640, 100, 0);
        idle(0);
        ViewGroup banner = (ViewGroup) lastChild();
        idle(120);
        assertAnswers("onBannerAdLoad", "onBannerShow");

        // The banner's last child opens the dislike dialog, and choosing item 2 reports that index
        // and removes the banner.
        banner.getChildAt(banner.getChildCount() - 1).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertAnswers("onDislikeSelected(2)");
        assertNull(banner.getParent());

        // The dislike forgot the banner: destroying it afterwards has nothing left to remove.
        ads.destroyBannerAd();
        assertAnswers();
    }

    @Test
    public void rewardVideoShownOnceRewardVerifiedAsJson() {
        // The reward name "gems" and amount 60 given here come back in the verify JSON.
        ads.loadRewardVideoAd("gems", 60, "player-9");
        idle(0);
        assertAnswers("onRewardVideoAdLoad", "onRewardVideoCached");

        ads.showRewardVideoAd();
        idle(0);
        assertAnswers("onRewardVideoShow");
        idle(15);
        assertAnswers("onRewardVideoComplete", "onRewardVideoVerify({\"verify\":true,\"amount\":60,\"name\":\"gems\"})");

        ViewGroup screen = (ViewGroup) lastChild();
        // Child 1 of the video screen closes it.
        screen.getChildAt(1).performClick();
        assertAnswers("onRewardVideoClose");

        // The loaded video is gone once shown: a second show does nothing and says nothing.
        int views = content.getChildCount();
        ads.showRewardVideoAd();
        idle(15);
        assertAnswers();
        // The child count stays the same, so the second show added no screen.
        assertEquals(views, content.getChildCount());
    }

    private View lastChild() {
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The script received these answers from the AdNative, in order; then forgets them. */
    private void assertAnswers(String... methods) {
        List<String> got = new ArrayList<>();
        for (Answer answer : ExportJavaFunction.ANSWERS) {
            assertSame(ads, answer.target);
            got.add(answer.method + (answer.value == null ? "" : "(" + answer.value + ")"));
        }
        assertEquals(List.of(methods), got);
        ExportJavaFunction.ANSWERS.clear();
    }
}
