/*
 * Stand-in for the Google Mobile Ads SDK, used because the real SDK is not served by the package
 * registries this project builds from. It never fills: every load reports a failure and no ad is
 * ever shown.
 */
package com.google.android.gms.ads.rewarded;

/**
 * The reward a user earned by watching a rewarded ad.
 */
public interface RewardItem {
}
