/*
 * Stand-in for the Toutiao (Pangle) ad loader. It serves no real ads: a load with an app id and a
 * code id answers at once with a placeholder banner (TTBannerAd) or reward video (TTRewardVideoAd,
 * then reported cached); a load with an empty id answers onError(INVALID_ID, ...).
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdNative {
    /** The app id or the code id is empty. */
    private static final int INVALID_ID = 40001;

    private final Context context;
    private final TTAdConfig config;

    TTAdNative(Context context, TTAdConfig config) {
        this.context = context;
        this.config = config;
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public void loadBannerAd(AdSlot adSlot, BannerAdListener listener) {
        if (TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(adSlot.codeId)) {
            listener.onError(INVALID_ID, "empty app id or code id");
            return;
        }
        listener.onBannerAdLoad(new TTBannerAd(context));
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        if (TextUtils.isEmpty(config.appId) || TextUtils.isEmpty(adSlot.codeId)) {
            listener.onError(INVALID_ID, "empty app id or code id");
            return;
        }
        listener.onRewardVideoAdLoad(new TTRewardVideoAd(adSlot));
        listener.onRewardVideoCached();
    }
}
