/*
 * Part of the stand-in for the Google Mobile Ads SDK (the ad service is not here): a banner's
 * size in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /**
     * As the SDK documents it: the given width, and a height in a standard banner's proportion
     * (320x50), never more than 15% of the screen's height in the current orientation and never
     * less than 50 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxHeight = (int) (metrics.heightPixels / metrics.density * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(width * 50 / 320, maxHeight)));
    }
}
