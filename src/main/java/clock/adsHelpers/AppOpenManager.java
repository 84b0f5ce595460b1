package clock.adsHelpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Keeps one app open ad ready for the end of the loading screen. It follows the activities of the
 * application so it knows which one to show the ad on.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "AppOpenManager";

    /**
     * The resources have no app open unit, so it lives here. Replace it with the app's own unit.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * A loaded ad older than this is dropped instead of shown.
     */
    private static final long AD_MAX_AGE_MILLIS = 4 * 60 * 60 * 1000L;

    private final Application application;
    private AppOpenAd appOpenAd;
    private long loadTime;
    private boolean isLoadingAd = false;
    private boolean isShowingAd = false;
    /**
     * Set by destroyAd while a load is on its way, so that ad is dropped when it arrives.
     */
    private boolean dropLoadingAd = false;
    private Activity currentActivity;

    /**
     * Run once the ad is gone: dismissed, failed to show, or there was none to show.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * Starts following activities and requests the first ad.
     */
    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        loadAd();
    }

    private void loadAd() {
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        isLoadingAd = true;
        AppOpenAd.load(application, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                isLoadingAd = false;
                if (dropLoadingAd) {
                    dropLoadingAd = false;
                    return;
                }
                appOpenAd = ad;
                loadTime = System.currentTimeMillis();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoadingAd = false;
                dropLoadingAd = false;
                Log.i(LOG_TAG, "App open ad failed to load: " + loadAdError.getCode() + " " + loadAdError.getMessage());
            }
        });
    }

    /**
     * True when a loaded ad is at hand and not yet stale.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && System.currentTimeMillis() - loadTime < AD_MAX_AGE_MILLIS;
    }

    /**
     * Shows the ad on the current activity. Without an ad, or with no activity in front, the
     * listener runs at once; otherwise it runs when the ad is dismissed or fails to show. A new
     * ad is requested after each.
     */
    public void showAdIfAvailable(OnShowAdCompleteListener listener) {
        if (isShowingAd) {
            return;
        }

        if (!isAdAvailable() || currentActivity == null) {
            listener.onShowAdComplete();
            loadAd();
            return;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                isShowingAd = false;
                listener.onShowAdComplete();
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                isShowingAd = false;
                Log.i(LOG_TAG, "App open ad failed to show: " + adError.getCode() + " " + adError.getMessage());
                listener.onShowAdComplete();
                loadAd();
            }
        });

        isShowingAd = true;
        appOpenAd.show(currentActivity);
    }

    /**
     * Drops the loaded ad, and one still loading, so neither can be shown. No new one is requested
     * until the next showAdIfAvailable.
     */
    public void destroyAd() {
        appOpenAd = null;
        dropLoadingAd = isLoadingAd;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
