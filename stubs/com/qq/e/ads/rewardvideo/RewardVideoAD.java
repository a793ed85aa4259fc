/*
 * Stand-in for GDT's (Tencent ad network's) reward video. It serves no real video: a load with an
 * app id and a slot id reports the ad loaded and cached and sets its expire time (elapsedRealtime,
 * VALID_MS ahead); a load with an empty id reports AdError.INVALID_ID. A show puts a blank
 * placeholder (a plain View) over the whole screen and reports it shown and exposed; a tap on it
 * reports a click; after VIDEO_MS of "playing" it reports the video complete and the reward; its
 * close button removes it and reports it closed. Each load may be shown once, before it expires
 * (else AdError.NOT_READY or AdError.EXPIRED).
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    static final long VALID_MS = 30 * 60 * 1000L;
    static final long VIDEO_MS = 15 * 1000L;
    private static final int CLOSE_SIZE_DP = 32;

    private final Activity activity;
    private final String appId;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;
    private long expireTimestamp;

    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            listener.onError(new AdError(AdError.INVALID_ID));
            return;
        }
        loaded = true;
        shown = false;
        expireTimestamp = SystemClock.elapsedRealtime() + VALID_MS;
        listener.onADLoad();
        listener.onVideoCached();
    }

    public void showAD() {
        if (!loaded || shown) {
            listener.onError(new AdError(AdError.NOT_READY));
            return;
        }
        if (SystemClock.elapsedRealtime() > expireTimestamp) {
            listener.onError(new AdError(AdError.EXPIRED));
            return;
        }
        shown = true;
        final FrameLayout screen = new FrameLayout(activity);
        final Runnable complete = () -> {
            listener.onVideoComplete();
            listener.onReward();
        };
        View video = new View(activity);
        video.setOnClickListener(v -> listener.onADClick());
        screen.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View close = new View(activity);
        close.setOnClickListener(v -> {
            screen.removeCallbacks(complete);
            ((ViewGroup) screen.getParent()).removeView(screen);
            listener.onADClose();
        });
        int closeSize = (int) (CLOSE_SIZE_DP * activity.getResources().getDisplayMetrics().density);
        screen.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
        activity.addContentView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        listener.onADShow();
        listener.onADExpose();
        screen.postDelayed(complete, VIDEO_MS);
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }
}
