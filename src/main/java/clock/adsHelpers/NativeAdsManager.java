package clock.adsHelpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import clock.fragments.ExplanationFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Loads native ads and keeps every loaded one, so the tabs and the background grid can share them.
 */
public class NativeAdsManager {

    private static final String LOG_TAG = "NativeAdsManager";

    private static NativeAdsManager instance;

    private final ArrayList<NativeAd> nativeAds = new ArrayList<>();
    private final Random random = new Random();

    /**
     * Told about each finished load, on the main thread.
     */
    public interface NativeAdListener {
        void onNativeAdLoaded();

        void onNativeAdFailedToLoad(LoadAdError error);
    }

    private NativeAdsManager() {
    }

    public static synchronized NativeAdsManager getInstance() {
        if (instance == null) {
            instance = new NativeAdsManager();
        }
        return instance;
    }

    /**
     * Requests one ad. A loaded ad is added to the list before the listener hears of it.
     */
    public void loadNativeAd(Context context, String adUnitId, NativeAdListener listener) {
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(nativeAd -> {
                    nativeAds.add(nativeAd);
                    if (listener != null) {
                        listener.onNativeAdLoaded();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i(LOG_TAG, "Native ad failed to load: " + adError.getCode() + " " + adError.getMessage());
                        if (listener != null) {
                            listener.onNativeAdFailedToLoad(adError);
                        }
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public boolean areNativeAdsAvailable() {
        return !nativeAds.isEmpty();
    }

    /**
     * Returns null when no ad is loaded.
     */
    public NativeAd getRandomNativeAd() {
        if (nativeAds.isEmpty()) {
            return null;
        }
        return nativeAds.get(random.nextInt(nativeAds.size()));
    }

    /**
     * A copy in load order; changing it does not change the manager's list.
     */
    public ArrayList<NativeAd> getListOfNativeAds() {
        return new ArrayList<>(nativeAds);
    }

    /**
     * Destroys every loaded ad and empties the list.
     */
    public void destroyNativeAds() {
        for (NativeAd nativeAd : nativeAds) {
            nativeAd.destroy();
        }
        nativeAds.clear();
    }

    /**
     * Fills the given views from the ad and registers them on adView. Any view may be null and is
     * then skipped; body is not shown, as every caller leaves it null. mediaContainer gets a new
     * MediaView in place of its children, and adLabel gets an "AD" label. setNativeAd is called
     * last, after every view is registered.
     */
    public void prepareNativeAdView(NativeAd nativeAd, NativeAdView adView, TextView body,
                                    RelativeLayout mediaContainer, TextView title, TextView cta,
                                    RelativeLayout adLabel, Activity activity) {
        if (title != null) {
            title.setText(nativeAd.getHeadline());
            adView.setHeadlineView(title);
        }

        if (cta != null) {
            cta.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(cta);
        }

        if (mediaContainer != null) {
            MediaView mediaView = new MediaView(activity);
            mediaView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mediaContainer.removeAllViews();
            mediaContainer.addView(mediaView);
            adView.setMediaView(mediaView);
        }

        if (adLabel != null) {
            TextView label = new TextView(activity);
            label.setText("AD");
            int padding = dipToPixels(activity, 5);
            label.setPadding(padding, padding, padding, padding);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.WHITE);
            // White on translucent black, like the tutorial pages' label.
            adLabel.setBackgroundColor(Color.parseColor("#77000000"));
            adLabel.removeAllViews();
            adLabel.addView(label);
        }

        adView.setNativeAd(nativeAd);
    }

    public static int dipToPixels(Context context, float dipValue) {
        return ExplanationFragment.dipToPixels(context, dipValue);
    }
}
