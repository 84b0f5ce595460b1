/*
 * Stand-in for the Google Mobile Ads SDK, used because the real SDK is not served by the package
 * registries this project builds from. It never fills: every load reports a failure and no ad is
 * ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Banner view. In the stand-in it stays an empty container.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit id are dropped here, whereas the SDK keeps them for its requests.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Requests nothing: the banner never fills.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
