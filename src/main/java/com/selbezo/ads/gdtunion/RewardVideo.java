package com.selbezo.ads.gdtunion;

import android.os.SystemClock;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import layaair.game.browser.ExportJavaFunction;

/**
 * Listens to its own RewardVideoAD. Each callback forwards the event name to script, and only
 * onError passes a value, the error code.
 */
public class RewardVideo implements RewardVideoADListener {
    private static final String TAG = "CCAG_RV";
    private RewardVideoAD mAD;

    /**
     * MAIN_ACTIVITY must be set first. APPID and RVID are read once, when the posted runnable
     * runs.
     */
    public RewardVideo() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                mAD = new RewardVideoAD(Config.MAIN_ACTIVITY, Config.APPID, Config.RVID, RewardVideo.this);
            }
        });
    }

    public void loadAD() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "loadAD");
                mAD.loadAD();
            }
        });
    }
    
    public void showAD() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "showAD");
                mAD.showAD();
            }
        });
    }

    /**
     * These read mAD on the calling thread, not the UI thread, so the constructor's posted
     * runnable must already have run.
     */
    public boolean hasShown() {
        return mAD.hasShown();
    }

    public long getExpireTimestamp() {
        return mAD.getExpireTimestamp();
    }

    public boolean isExpired() {
        // Treats the ad as expired 1000 ms before the reported timestamp, measured against
        // elapsedRealtime. For a timestamp of 60000 it returns true from 59001 on.
        return SystemClock.elapsedRealtime() > mAD.getExpireTimestamp() - 1000;
    }
    
    
    @Override
    public void onADLoad() {
        Log.i(TAG, "onADLoad");
        ExportJavaFunction.CallBackToJS(this, "onADLoad", null);
    }

    @Override
    public void onVideoCached() {
        Log.i(TAG, "onVideoCached");
        ExportJavaFunction.CallBackToJS(this, "onVideoCached", null);
    }

    @Override
    public void onADShow() {
        Log.i(TAG, "onADShow");
        ExportJavaFunction.CallBackToJS(this, "onADShow", null);
    }
    
    @Override
    public void onADExpose() {
        Log.i(TAG, "onADExpose");
        ExportJavaFunction.CallBackToJS(this, "onADExpose", null);
    }

    @Override
    public void onReward() {
        Log.i(TAG, "onReward");
        ExportJavaFunction.CallBackToJS(this, "onReward", null);
    }
    
    @Override
    public void onADClick() {
        Log.i(TAG, "onADClick");
        ExportJavaFunction.CallBackToJS(this, "onADClick", null);
    }
    
    @Override
    public void onVideoComplete() {
        Log.i(TAG, "onVideoComplete");
        ExportJavaFunction.CallBackToJS(this, "onVideoComplete", null);
    }
    
    @Override
    public void onADClose() {
        Log.i(TAG, "onADClose");
        ExportJavaFunction.CallBackToJS(this, "onADClose", null);
    }

    @Override
    public void onError(AdError adError) {
        Log.i(TAG, "onError " + adError.getErrorCode());
        ExportJavaFunction.CallBackToJS(this, "onError", adError.getErrorCode());
    }
}
