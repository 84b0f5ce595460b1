/*
 * Stand-in for the Google Mobile Ads SDK, used because the real SDK is not served by the package
 * registries this project builds from. It never fills: every load reports a failure and no ad is
 * ever shown.
 */
package com.google.android.gms.ads;

/**
 * One ad request. It carries nothing in the stand-in.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
