/*
 * Stand-in for GDT's (Tencent ad network's) banner view. It serves no real ads: a load with an app
 * id and a slot id fills the view with a blank placeholder ad (a plain View) of the ADSize and
 * reports it received, and exposed when the view is on screen; a tap on the placeholder reports a
 * click; the close button (when shown) removes the ad and reports it closed. A load with an empty
 * id reports no ad with AdError.INVALID_ID. With a refresh of n seconds the ad is loaded again
 * every n seconds. Nothing here leaves the app or opens an overlay, so those events never come.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private static final int CLOSE_SIZE_DP = 16;

    private final ADSize size;
    private final String appId;
    private final String posId;
    private BannerADListener listener;
    private int refresh;
    private boolean showClose;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reload = this::loadAD;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        this.size = size;
        this.appId = appId;
        this.posId = posId;
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    /** Seconds between loads; 0 loads only when asked. */
    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void loadAD() {
        handler.removeCallbacks(reload);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            listener.onNoAD(new AdError(AdError.INVALID_ID));
            return;
        }
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        View ad = new View(getContext());
        ad.setOnClickListener(v -> listener.onADClicked());
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (size.height * density)));
        if (showClose) {
            View close = new View(getContext());
            close.setOnClickListener(v -> {
                handler.removeCallbacks(reload);
                removeAllViews();
                listener.onADClosed();
            });
            int closeSize = (int) (CLOSE_SIZE_DP * density);
            addView(close, new LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END));
        }
        listener.onADReceiv();
        if (isShown()) {
            listener.onADExposure();
        }
        if (refresh > 0) {
            handler.postDelayed(reload, refresh * 1000L);
        }
    }

    public void destroy() {
        handler.removeCallbacks(reload);
        removeAllViews();
    }
}
