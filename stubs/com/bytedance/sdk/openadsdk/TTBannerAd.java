/*
 * Stand-in for a Toutiao (Pangle) banner ad. Its view holds a blank placeholder ad (a plain
 * View): each placeholder is reported shown once the view is on screen, a tap on it reports a
 * click. With a slide interval (ms) a new placeholder takes the old one's place every interval
 * while on screen; without one the first stays. The dislike icon (once asked for) opens a box of
 * REASONS: picking one answers onSelected(position, reason), cancelling answers onCancel.
 */
package com.bytedance.sdk.openadsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TTBannerAd {
    private static final String[] REASONS = {"not interested", "seen too often", "poor content"};
    /** The interaction type reported with each show and click: the placeholder links nowhere. */
    private static final int INTERACTION_TYPE = 0;
    private static final int DISLIKE_SIZE_DP = 16;

    private final FrameLayout bannerView;
    private AdInteractionListener listener;
    private int slideIntervalTime;
    private final Runnable slide = this::slide;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    TTBannerAd(Context context) {
        bannerView = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // posted, so a listener set right after the view is added still hears the show
                post(TTBannerAd.this::reportShow);
                if (slideIntervalTime > 0) {
                    postDelayed(slide, slideIntervalTime);
                }
            }

            @Override
            protected void onDetachedFromWindow() {
                removeCallbacks(slide);
                super.onDetachedFromWindow();
            }
        };
        bannerView.addView(newPlaceholder(), 0);
    }

    public View getBannerView() {
        return bannerView;
    }

    public void setSlideIntervalTime(int intervalTime) {
        slideIntervalTime = intervalTime;
    }

    public void setBannerInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setShowDislikeIcon(final TTAdDislike.DislikeInteractionCallback callback) {
        Context context = bannerView.getContext();
        View icon = new View(context);
        icon.setOnClickListener(v -> new AlertDialog.Builder(context)
                .setItems(REASONS, (dialog, which) -> callback.onSelected(which, REASONS[which]))
                .setOnCancelListener(dialog -> callback.onCancel())
                .show());
        int size = (int) (DISLIKE_SIZE_DP * context.getResources().getDisplayMetrics().density);
        bannerView.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    private View newPlaceholder() {
        View ad = new View(bannerView.getContext());
        ad.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ad.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(bannerView, INTERACTION_TYPE);
            }
        });
        return ad;
    }

    private void reportShow() {
        if (listener != null && bannerView.isShown()) {
            listener.onAdShow(bannerView, INTERACTION_TYPE);
        }
    }

    private void slide() {
        bannerView.removeViewAt(0);
        bannerView.addView(newPlaceholder(), 0);
        reportShow();
        bannerView.postDelayed(slide, slideIntervalTime);
    }
}
