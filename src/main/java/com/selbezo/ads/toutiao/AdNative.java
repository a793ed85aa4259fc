package com.selbezo.ads.toutiao;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Toutiao SDK for one banner slot and one reward video slot. All SDK calls run on the UI
 * thread, and every event is forwarded to script by name.
 */
public class AdNative {
    private static final String TAG = "CCAT_AN";

    private TTAdManager mAdManager;
    private TTAdNative mAdNative;

    private TTBannerAd mBannerAd;
    private View mBannerView;
    private TTRewardVideoAd mRewardVideoAd;

    public AdNative() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                // The SDK must be initialised before getAdManager and createAdNative below. APPID
                // and APPNAME are read only here.
                TTAdSdk.init(Config.MAIN_ACTIVITY, new TTAdConfig.Builder()
                        .appId(Config.APPID)
                        .useTextureView(true)
                        .appName(Config.APPNAME)
                        .titleBarTheme(1)
                        .allowShowNotify(true)
                        .allowShowPageWhenScreenLock(true)
                        .directDownloadNetworkType(4, 3)
                        .supportMultiProcess(false)
                        .build());
                mAdManager = TTAdSdk.getAdManager();
                mAdNative = mAdManager.createAdNative(Config.MAIN_ACTIVITY);
            }
        });
    }

    /**
     * width and height set both the requested image size and the on-screen aspect ratio, so width
     * must be non-zero. BANNERCODEID is read on each call, so a changed ID applies from the next
     * load.
     */
    public void loadBannerAd(final int width, final int height, final int intervalTime) {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "loadBannerAd");
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(Config.BANNERCODEID)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(width, height)
                        .build();

                mAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.i(TAG, "onBannerLoadError " + code + " " + message);
                        ExportJavaFunction.CallBackToJS(AdNative.this, "onBannerLoadError", code);
                    }

                    @Override
                    public void onBannerAdLoad(TTBannerAd ad) {
                        Log.i(TAG, "onBannerAdLoad");
                        mBannerAd = ad;
                        // A null ad ends here with no script callback and leaves mBannerAd null.
                        if (mBannerAd == null) return;
                        // 移除旧mBannerView
                        if (mBannerView != null) {
                            ((ViewGroup)(mBannerView.getParent())).removeView(mBannerView);
                        }
                        // 获取新mBannerView
                        mBannerView = mBannerAd.getBannerView();
                        // The old view has already been removed at this point, so a null view
                        // leaves no banner on screen and sends no callback.
                        if (mBannerView == null) return;
                        // 设置轮播时间
                        if (intervalTime > 0) {
                            // A zero or negative intervalTime keeps the SDK's own setting.
                            mBannerAd.setSlideIntervalTime(intervalTime);
                        }

                        // 添加到屏幕
                        DisplayMetrics metrics = Config.MAIN_ACTIVITY.getResources().getDisplayMetrics();
                        // Height keeps the requested ratio across the full screen width, using
                        // integer division. For example, 600x150 on a 1080-pixel-wide screen gives
                        // 1080*150/600 = 270 pixels.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.FILL_PARENT,
                                metrics.widthPixels * height / width);
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                        Config.MAIN_ACTIVITY.addContentView(mBannerView, params);
                        // 回调
                        mBannerAd.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                                Log.i(TAG, "onBannerClicked");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onBannerClicked", null);
                            }
                            @Override
                            public void onAdShow(View view, int type) {
                                Log.i(TAG, "onBannerShow");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onBannerShow", null);
                            }
                        });
                        // 关闭
                        mBannerAd.setShowDislikeIcon(new TTAdDislike.DislikeInteractionCallback() {
                            @Override
                            public void onSelected(int position, String value) {
                                Log.i(TAG, "onDislikeSelected " + position + " " + value);
                                // 移除mBannerView
                                if (mBannerView != null) {
                                    ((ViewGroup)(mBannerView.getParent())).removeView(mBannerView);
                                    // Clearing the reference lets destroyBannerAd and the next
                                    // load skip the removal.
                                    mBannerView = null;
                                }
                                // 释放mBannerAd
                                mBannerAd = null;
                                // 回调
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onDislikeSelected", position);
                            }
                            @Override
                            public void onCancel() {
                                Log.i(TAG, "onDislikeCancel");
                                // 回调
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onDislikeCancel", null);
                            }
                        });
                        // 回调
                        ExportJavaFunction.CallBackToJS(AdNative.this, "onBannerAdLoad", null);
                    }
                });
            }
        });
    }

    /**
     * With no banner loaded this only clears mBannerAd. Repeated calls do nothing further.
     */
    public void destroyBannerAd() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                // 销毁
                Log.i(TAG, "destroyBannerAd");
                // 移除mBannerView
                if (mBannerView != null) {
                    ((ViewGroup)(mBannerView.getParent())).removeView(mBannerView);
                    mBannerView = null;
                }
                // 释放mBannerAd
                mBannerAd = null;
            }
        });
    }

    /**
     * name, amount and userID go into the slot as the reward details. The image size is fixed at
     * 1080x1920.
     */
    public void loadRewardVideoAd(final String name, final int amount, final String userID) {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "loadRewardVideoAd");
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(Config.RVCODEID)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(1080, 1920)
                        .setRewardName(name)
                        .setRewardAmount(amount)
                        .setUserID(userID)
                        .setMediaExtra("media_extra")
                        .setOrientation(1) // 期望视频的播放方向
                        .build();

                mAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.i(TAG, "onRewardVideoLoadError " + code + " " + message);
                        ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoLoadError", code);
                    }

                    @Override
                    public void onRewardVideoCached() {
                        Log.i(TAG, "onRewardVideoCached");
                        ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoCached", null);
                    }

                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                        Log.i(TAG, "onRewardVideoAdLoad");
                        // Kept until showRewardVideoAd. A second load before showing replaces it.
                        mRewardVideoAd = ad;

                        mRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                Log.i(TAG, "onRewardVideoShow");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoShow", null);
                            }

                            @Override
                            public void onAdVideoBarClick() {
                                Log.i(TAG, "onRewardVideoBarClick");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoBarClick", null);
                            }

                            @Override
                            public void onAdClose() {
                                Log.i(TAG, "onRewardVideoClose");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoClose", null);
                            }

                            @Override
                            public void onVideoComplete() {
                                Log.i(TAG, "onRewardVideoComplete");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoComplete", null);
                            }

                            @Override
                            public void onVideoError() {
                                Log.i(TAG, "onRewardVideoError");
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoError", null);
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                                Log.i(TAG, "onRewardVideoVerify");
                                // The reward result goes to script as a JSON string with the keys
                                // verify, amount and name.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("verify", rewardVerify);
                                    json.put("amount", rewardAmount);
                                    json.put("name", rewardName);
                                } catch (JSONException e) {

                                }
                                ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoVerify", json.toString());
                            }
                        });
                        // 回调
                        ExportJavaFunction.CallBackToJS(AdNative.this, "onRewardVideoAdLoad", null);
                    }
                });
            }
        });
    }

    public void showRewardVideoAd() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                // 展示
                Log.i(TAG, "showRewardVideoAd");
                // Each loaded ad is shown at most once, because the reference is dropped after
                // showing. Another show needs a new load, and a show with nothing loaded does
                // nothing and sends no callback.
                if (mRewardVideoAd != null) {
                    mRewardVideoAd.showRewardVideoAd(Config.MAIN_ACTIVITY);
                    mRewardVideoAd = null;
                }
            }
        });
    }
}
