/*
 * Stand-in for the Google Mobile Ads SDK, used because the real SDK is not served by the package
 * registries this project builds from. It never fills: every load reports a failure and no ad is
 * ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Banner size in dp.
 */
public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The stand-in gives the asked width with the standard 50 dp banner height.
     */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The SDK sizes the height from the screen through context, so its height can exceed 50.
        return new AdSize(width, 50);
    }
}
