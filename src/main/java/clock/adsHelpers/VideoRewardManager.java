package clock.adsHelpers;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Keeps at most one rewarded video ready. After a video is shown, or fails to show, the next one
 * is requested.
 */
public class VideoRewardManager {

    private static final String LOG_TAG = "VideoRewardManager";

    private static VideoRewardManager instance;

    private RewardedAd rewardedAd;
    private boolean isLoading = false;
    private String adUnitId;
    private VideoRewardListener listener;

    /**
     * Told what happened to a shown video. onUserEarnedReward comes before the dismissal.
     */
    public interface VideoRewardListener {
        void onVideoAdDismissedFullScreenContent();

        void onUserEarnedReward();

        void onVideoAdFailedToShowFullScreenContent();
    }

    private VideoRewardManager() {
    }

    public static synchronized VideoRewardManager getInstance() {
        if (instance == null) {
            instance = new VideoRewardManager();
        }
        return instance;
    }

    /**
     * Requests a video unless one is ready or on its way; the listener replaces any earlier one
     * either way.
     */
    public void loadVideoReward(Activity activity, String adUnitId, VideoRewardListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;

        if (isLoading || rewardedAd != null) {
            return;
        }

        isLoading = true;
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                isLoading = false;
                rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoading = false;
                rewardedAd = null;
                Log.i(LOG_TAG, "Rewarded video failed to load: " + loadAdError.getCode() + " " + loadAdError.getMessage());
            }
        });
    }

    public boolean isVideoAvailable() {
        return rewardedAd != null;
    }

    /**
     * Returns false, and does nothing, when no video is ready.
     */
    public boolean showVideoReward(Activity activity) {
        if (rewardedAd == null) {
            return false;
        }

        RewardedAd ad = rewardedAd;
        rewardedAd = null;

        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (listener != null) {
                    listener.onVideoAdDismissedFullScreenContent();
                }
                loadVideoReward(activity, adUnitId, listener);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.i(LOG_TAG, "Rewarded video failed to show: " + adError.getCode() + " " + adError.getMessage());
                if (listener != null) {
                    listener.onVideoAdFailedToShowFullScreenContent();
                }
                loadVideoReward(activity, adUnitId, listener);
            }
        });

        ad.show(activity, rewardItem -> {
            if (listener != null) {
                listener.onUserEarnedReward();
            }
        });
        return true;
    }
}
