/*
 * Stand-in for the Google Mobile Ads SDK, used because the real SDK is not served by the package
 * registries this project builds from. It never fills: every load reports a failure and no ad is
 * ever shown.
 */
package com.google.android.gms.ads;

/**
 * Why an ad could not be loaded or shown.
 */
public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
