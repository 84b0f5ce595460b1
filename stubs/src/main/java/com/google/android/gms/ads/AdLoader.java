/*
 * Stand-in for the Google Mobile Ads SDK, used because the real SDK is not served by the package
 * registries this project builds from. It never fills: every load reports a failure and no ad is
 * ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loads native ads. Every loadAd ends in the AdListener's onAdFailedToLoad, posted to the main
 * looper; the native ad listener is never called.
 */
public class AdLoader {

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill.")));
    }

    public static class Builder {

        private AdListener adListener;

        /**
         * Context and ad unit id are ignored here, whereas the SDK uses them to make a real
         * request.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
