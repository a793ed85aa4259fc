/*
 * Stand-in for a Toutiao (Pangle) reward video. It plays no real video: a show puts a blank
 * placeholder (a plain View) over the whole screen and reports it shown; a tap on it reports a
 * bar click; after VIDEO_MS of "playing" it reports the video complete and the reward verified
 * with the slot's reward name and amount; its close button removes it and reports it closed. A
 * placeholder cannot fail to play, so onVideoError never comes.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TTRewardVideoAd {
    static final long VIDEO_MS = 15 * 1000L;
    private static final int CLOSE_SIZE_DP = 32;

    private final AdSlot adSlot;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }

    TTRewardVideoAd(AdSlot adSlot) {
        this.adSlot = adSlot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        final FrameLayout screen = new FrameLayout(activity);
        final Runnable complete = () -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, adSlot.rewardAmount, adSlot.rewardName);
        };
        View video = new View(activity);
        video.setOnClickListener(v -> listener.onAdVideoBarClick());
        screen.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View close = new View(activity);
        close.setOnClickListener(v -> {
            screen.removeCallbacks(complete);
            ((ViewGroup) screen.getParent()).removeView(screen);
            listener.onAdClose();
        });
        int closeSize = (int) (CLOSE_SIZE_DP * activity.getResources().getDisplayMetrics().density);
        screen.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
        activity.addContentView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        listener.onAdShow();
        screen.postDelayed(complete, VIDEO_MS);
    }
}
