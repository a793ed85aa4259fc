/*
 * Stand-in for the Toutiao (Pangle) dislike box: the answer a stand-in TTBannerAd gives when the
 * user picks a reason to drop the ad, or cancels the box.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}
