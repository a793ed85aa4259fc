package com.selbezo.ads.gdtunion;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import layaair.game.browser.ExportJavaFunction;

/**
 * Wraps one BannerView pinned to the bottom of MAIN_ACTIVITY and forwards its events to script
 * through CallBackToJS. All view work is posted to the UI thread.
 */
public class Banner {
    private static final String TAG = "CCAG_BANNER";
    private BannerView mView;

    /**
     * Config.MAIN_ACTIVITY, APPID and BANNERID must be set before this runs. The IDs are read once
     * here, so later setter calls do not affect this banner. Each instance adds its own view, so
     * two instances stack two banners.
     */
    public Banner() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                mView = new BannerView(Config.MAIN_ACTIVITY, ADSize.BANNER, Config.APPID, Config.BANNERID);
                mView.setADListener(new BannerADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                        Log.i(TAG, "onNoAD " + adError.getErrorCode());
                        // Only the no-ad event passes a value, the error code. The other events
                        // pass null.
                        ExportJavaFunction.CallBackToJS(Banner.this, "onNoAD", adError.getErrorCode());
                    }
                    
                    @Override
                    public void onADReceiv() {
                        Log.i(TAG, "onADReceiv");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADReceiv", null);
                    }
                    
                    @Override
                    public void onADExposure() {
                        Log.i(TAG, "onADExposure");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADExposure", null);
                    }
                    
                    @Override
                    public void onADClosed() {
                        Log.i(TAG, "onADClosed");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADClosed", null);
                    }
                    
                    @Override
                    public void onADClicked() {
                        Log.i(TAG, "onADClicked");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADClicked", null);
                    }
                    
                    @Override
                    public void onADLeftApplication() {
                        Log.i(TAG, "onADLeftApplication");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADLeftApplication", null);
                    }
                    
                    @Override
                    public void onADOpenOverlay() {
                        Log.i(TAG, "onADOpenOverlay");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADOpenOverlay", null);
                    }
                    
                    @Override
                    public void onADCloseOverlay() {
                        Log.i(TAG, "onADCloseOverlay");
                        ExportJavaFunction.CallBackToJS(Banner.this, "onADCloseOverlay", null);
                    }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // Full width, height taken from the content, anchored to the bottom edge on top of
                // the existing content.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                Config.MAIN_ACTIVITY.addContentView(mView, params);
            }
        });
    }
    
    /**
     * mView is assigned in the constructor's posted runnable. Runnables posted later from the same
     * thread run after it, in queue order.
     */
    public void setRefresh(final int refresh) {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "setRefresh");
                mView.setRefresh(refresh);
            }
        });
    }

    public void setShowClose(final boolean showClose) {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "setShowClose");
                mView.setShowClose(showClose);
            }
        });
    }

    public void loadAD() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "loadAD");
                mView.loadAD();
            }
        });
    }

    public void destroy() {
        Config.MAIN_ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                // The view is detached before it is destroyed. It must still be attached: a second
                // destroy finds no parent, and the cast-and-remove call would throw.
                Log.i(TAG, "destroy");
                ((ViewGroup)mView.getParent()).removeView(mView);
                mView.destroy();
            }
        });
    }
}
