/*
 * Stand-in for GDT's banner size: the height, in dp, of the placeholder a stand-in BannerView
 * serves (its width is the view's).
 */
package com.qq.e.ads.banner;

public final class ADSize {
    public static final ADSize BANNER = new ADSize(50);

    final int height;

    private ADSize(int height) {
        this.height = height;
    }
}
