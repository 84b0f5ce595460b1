/*
 * Hosts the clock widget's settings screen behind a loading overlay that fills a progress bar for
 * ten seconds. When the overlay timer ends, an app open ad is shown if one is available. Then the
 * overlay fades out, or the activity finishes and opens TutorialActivity if no widget is placed.
 * onCreate also starts the banner, native, rewarded and interstitial ad loads, may trigger a
 * weather refresh, builds the tabbed settings pager and renders the widget preview on a background
 * task. While resumed, the activity listens for local broadcasts that redraw the preview, update
 * the date size text, refresh unlocked skins or announce a new daily skin. onPause saves the
 * current tab and starts the widget update service.
 */
package clock.activities;

import android.animation.Animator;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import clock.Constants;
import clock.R;
import clock.UIApplication;
import clock.adapters.PagerAdapter;
import clock.adsHelpers.NativeAdsManager;
import clock.adsHelpers.VideoRewardManager;
import clock.graphicFactory.WidgetGraphic;
import clock.notificationHelpers.NotificationSetterService;
import clock.skinHelper.LordOfTheSkins;
import clock.weatherSupportHelpers.WeatherAsyncTaskHelper;
import clock.widgetProvider.WidgetProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

public class MainActivity extends FragmentActivity implements
        WeatherAsyncTaskHelper.RefreshInterface,
        NativeAdsManager.NativeAdListener,
        VideoRewardManager.VideoRewardListener {

    public static final String EXTRA_UNLOCKED_ITEM_NUM_KEY = "EXTRA_UNLOCKED_ITEM_NUM_KEY";
    /**
     * mMessageReceiver compares these action strings case-insensitively.
     * EXTRA_UPDATE_DATE_SIZE_TEXT_KEY names the string extra that is written into the date size
     * preview.
     */
    public static final String ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND = "ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND";
    public static final String ACTION_UPDATE_DATE_SIZE_TEXT = "ACTION_UPDATE_DATE_SIZE_TEXT";
    public static final String EXTRA_UPDATE_DATE_SIZE_TEXT_KEY = "EXTRA_UPDATE_DATE_SIZE_TEXT_KEY";
    public static final String ACTION_REFRESH_UNLOCKED_ITEM = "ACTION_REFRESH_UNLOCKED_ITEM";
    public static final String ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG = "ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG";

    /**
     * Null until a load succeeds. It is cleared again as soon as the ad is shown, so a non-null
     * value always means an unshown ad is ready.
     */
    InterstitialAd mInterstitial;

    public static boolean isThereActiveInstance() {
        return isActiveInstance;
    }

    /**
     * Static, so other components can query it through isThereActiveInstance. It is set true in
     * onResume and false in onPause.
     */
    private static boolean isActiveInstance;// is MainActivity in the foreground?

    /**
     * One filter shared by every instance and filled once in the static block below. It is
     * registered and unregistered alongside mMessageReceiver.
     */
    private static IntentFilter sMessageReceiverIntentFilter = new IntentFilter();

    // setup list of actions that the MainActivity's BroadcastReceiver listens for
    static {
        sMessageReceiverIntentFilter.addAction(ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND);
        sMessageReceiverIntentFilter.addAction(ACTION_UPDATE_DATE_SIZE_TEXT);
        sMessageReceiverIntentFilter.addAction(ACTION_REFRESH_UNLOCKED_ITEM);
        sMessageReceiverIntentFilter.addAction(ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG);
    }

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Static and assigned in onCreate. updateTabs, onPause, activateNotifications and
     * OnRefreshFinish all read it, so they rely on onCreate having run first.
     */
    private static SharedPreferences prefs;

    /**
     * These two flags coalesce preview redraws. A request that arrives while a redraw runs only
     * sets shouldStartAgainWidgetPreviewUpdate, so any number of such requests leads to exactly
     * one more redraw after the current one ends.
     */
    private boolean alreadyRunningWidgetPreviewUpdate = false;
    private boolean shouldStartAgainWidgetPreviewUpdate = false;
    boolean isFullVideoWatched = false;

    private ImageView widgetPreviewBackground;

    // receiver for the local broadcasts sent to this activity
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent or a null action becomes the empty string, which matches none of the
            // branches below, so the broadcast is ignored.
            String action = "";
            if (intent != null) {
                action = intent.getAction();
            }

            if (action == null) {
                action = "";
            }

            if (action.equalsIgnoreCase(ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND)) {
                updateWidgetPreviewBackground();
            } else if (action.equalsIgnoreCase(ACTION_UPDATE_DATE_SIZE_TEXT)) {
                // If the extra is absent, setText receives null.
                String text = intent.getStringExtra(EXTRA_UPDATE_DATE_SIZE_TEXT_KEY);
                TextView selectDateRelativeSizePreview = findViewById(R.id.selectDateRelativeSizePreview);
                selectDateRelativeSizePreview.setText(text);
            } else if (action.equalsIgnoreCase(ACTION_REFRESH_UNLOCKED_ITEM)) {
                // The pager adapter or its background fragment may not exist yet, so the refresh
                // is skipped rather than failing.
                if (mPagerAdapter != null) {
                    if (mPagerAdapter.bgSettingsFragment != null) {
                        mPagerAdapter.bgSettingsFragment.refreshLayout();
                    }
                }
            } else if (action.equalsIgnoreCase(ACTION_SHOW_NEW_DAILY_SKIN_AVAILABLE_DIALOG)) {
                showNewDailySkinAvailableDialog();
            }
        }
    };

    ConstraintLayout clRoot;
    ProgressBar pbLoading;
    CountDownTimer loadingTimer;
    int progressStatus = 0;
    /**
     * Both values are in milliseconds. The bar's maximum is loadingDuration, so each tick moves it
     * by 60 out of 10000, or 0.6 percent.
     */
    int loadingTick = 60;
    int loadingDuration = 10000;

    boolean isPaused = false;
    /**
     * Becomes true only once the timer has ended with a widget present, right before the overlay
     * starts fading.
     */
    boolean isTimerTickFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A widget configuration launch carries the app widget id extra. In that case the pending
        // app open ad is discarded.
        if (getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            // If the intent is to configure a widget (where the intent extra app widget id key is provided)
            // destroy the app open ad
            UIApplication.appOpenManager.destroyAd();
        }

        initAdMobSDK();
        startAnimationOfProgress();

        // update the stored skin data of older users
        LordOfTheSkins.getInstance(this).updateOldUsersData();

        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // A LocationID above zero means a location has been saved. The default of -1 skips the
        // weather check entirely.
        if (prefs.getInt("LocationID", -1) > 0) {
            // check whether a weather update is due
            boolean shouldDoOperation =
                    WidgetProvider.UpdateService
                            .isWeatherUpdateNeeded(this);
            if (shouldDoOperation) {
                // This activity is passed as the RefreshInterface, so completion arrives in
                // OnRefreshFinish.
                new WeatherAsyncTaskHelper(this, this);
            }
        }

        activateNotifications();
        // updateTabs creates mPagerAdapter, which the broadcast receiver, OnRefreshFinish,
        // onNativeAdLoaded and the video reward path all dereference.
        updateTabs();
        updateWidgetPreviewBackground();
    }

    private void initAdMobSDK() {
        if (getResources().getBoolean(R.bool.bannerMainScreenEnabled)) {
            loadBanner();
        }

        if (getResources().getBoolean(R.bool.nativeAdsInApplicationEnabled)) {
            NativeAdsManager.getInstance().loadNativeAd(this, getString(R.string.ad_mob_native_id), this);
        }

        if (getResources().getBoolean(R.bool.videoRewardEnabled)) {
            VideoRewardManager.getInstance().loadVideoReward(this, getString(R.string.ad_mob_video_reward_id), this);
        }

        // Unlike the other formats, the interstitial is requested regardless of any resource flag.
        loadInterstitial();
    }

    private void loadBanner() {
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(getAdSize());
        mAdView.setAdUnitId(getString(R.string.ad_mob_banner_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        RelativeLayout bannerR = findViewById(R.id.bannerR);
        bannerR.addView(mAdView);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The adaptive banner needs its width in dp. For example, 1080 px at density 3.0 gives 360
        // dp. The cast truncates any fraction.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void startAnimationOfProgress() {
        pbLoading = findViewById(R.id.pbLoading);
        clRoot = findViewById(R.id.clRoot);
        pbLoading.setMax(loadingDuration);
        progressStatus = 0;

        // Runs for loadingDuration ms and calls onTick roughly every loadingTick ms on the main
        // thread. onDestroy cancels it.
        loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
            @Override
            public void onTick(long l) {
                // The count is incremented by the nominal tick rather than derived from the
                // remaining time. The check keeps the bar from being set past its maximum of
                // 10000.
                progressStatus += loadingTick;
                if (progressStatus <= loadingDuration) {
                    pbLoading.setProgress(progressStatus);
                }
            }

            @Override
            public void onFinish() {
                // when loading timer is done, hide the loading screen if a widget is active,
                // otherwise finish

                if (UIApplication.appOpenManager.isAdAvailable()) {
                    // if app open ad is available, show it
                    UIApplication.appOpenManager.showAdIfAvailable(() -> {
                        // isWidgetActive also opens TutorialActivity when no widget exists, so
                        // this path both launches the tutorial and finishes.
                        if (!isWidgetActive()) {
                            finish();
                            return;
                        }

                        // at this point, there is an open ad that is dismissed
                        isTimerTickFinish = true;
                        animateHidingLoadingContainer();
                    });
                } else {
                    // if there is no available app open ad,
                    // just continue showing main layout if valid widget exists
                    if (!isWidgetActive()) {
                        finish();
                        return;
                    }

                    // at this point, there is no available app open ad, show main layout
                    isTimerTickFinish = true;
                    animateHidingLoadingContainer();
                }
            }
        }.start();
    }

    private void animateHidingLoadingContainer() {
        if (clRoot != null) {
            // Fades the overlay to fully transparent over 300 ms at a constant rate. Only when the
            // fade ends is the view marked GONE, so it stops covering the pager.
            clRoot.animate().alpha(0f)
                    .setDuration(300)
                    .setInterpolator(new LinearInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The listener is detached so that later animations on the same
                            // ViewPropertyAnimator do not run this hiding logic again.
                            clRoot.animate().setListener(null);
                            clRoot.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
            clRoot.animate().start();
        }
    }

    private void loadInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous. Until onAdLoaded fires, isInterstitialInitialized returns
        // false.
        InterstitialAd.load(this, getString(R.string.ad_mob_interstitial_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitial reference will be null until
                        // an ad is loaded.
                        mInterstitial = interstitialAd;
                        mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                            }

                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                mInterstitial = null;
                                // Clearing the reference and immediately requesting a new ad keeps
                                // a fresh interstitial preloaded after each one is displayed.
                                loadInterstitial();

                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitial = null;
                    }
                });
    }


    public boolean isInterstitialInitialized() {
        return mInterstitial != null;
    }

    public InterstitialAd getmInterstitial() {
        return mInterstitial;
    }

    private boolean isWidgetActive() {
        ComponentName widget = new ComponentName(this, WidgetProvider.class);
        // The widget ids come from every placed instance of WidgetProvider. An empty array means
        // no widget is on the home screen.
        int[] wids = AppWidgetManager.getInstance(this).getAppWidgetIds(widget);
        boolean activeWidget;
        if (wids.length < 1) {
            // there is no active widget, app is invalid
            activeWidget = false;

            // don't let the user in, take him to tutorial
            Intent tutorialActivityIntent = new Intent(this, TutorialActivity.class);
            // A side effect of this check: every call that finds no widget also starts the
            // tutorial.
            startActivity(tutorialActivityIntent);

        } else {
            // there are active valid widgets at this point
            activeWidget = true;
        }

        return activeWidget;
    }

    private void updateAppWidget() {
        // Below Android O, a plain startService is used. From O onward, background service starts
        // are restricted, so the service is started as a foreground service.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            Intent updateIntent = new Intent(this, WidgetProvider.UpdateService.class);
            startService(updateIntent);
        } else {
            // for android oreo and later, start the service in the foreground
            Intent serviceIntent = new Intent(this, WidgetProvider.UpdateService.class);
            startForegroundService(serviceIntent);
        }
    }

    public void showNewDailySkinAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_notice);
        builder.setMessage(R.string.alert_text_new_skin_unlocked);
        // Pressing OK reapplies the immersive flags, since the dialog can bring the system bars
        // back.
        builder.setPositiveButton(android.R.string.ok,
                (dialogInterface, which) -> MainActivity.this.hideSystemUI());

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateTabs() {

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), this);

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

        PagerTabStrip strip = findViewById(R.id.pager_title_strip);
        strip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        strip.setNonPrimaryAlpha(0.5f);
        // The saved tab is used once and then reset to the default of 2. As a result, only the tab
        // saved by the last onPause is restored, and a later fresh start opens tab 2.
        int tab = prefs.getInt("CurrentTab", 2);
        mViewPager.setCurrentItem(tab);
        prefs.edit().putInt("CurrentTab", 2).apply();            // reset to the default tab

        // Only the button label depends on the tab. The click listener below calls onBackPressed
        // in both cases.
        if (tab == 0) {
            // on the first tab the button exits
            Button setAllBtn = findViewById(R.id.setAllBtn);
            setAllBtn.setText(R.string.exit_string);
        } else {
            // on other tabs the button sets all
            Button setAllBtn = findViewById(R.id.setAllBtn);
            setAllBtn.setText(R.string.set_all_string);
        }

        findViewById(R.id.setAllBtn).setOnClickListener(view -> {
            // exit
            MainActivity.this.onBackPressed();
        });
        adjustPrivacyPolicyText();
    }

    private void adjustPrivacyPolicyText() {
        TextView privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        //underline
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // set text to string
        String privacyPolicyString = getString(R.string.privacyPolicyText);
        // An empty resource string leaves the text defined in the layout in place.
        if (privacyPolicyString.length() > 0) {
            privacyPolicyTextView.setText(privacyPolicyString);
        }

        privacyPolicyTextView.setOnClickListener(view -> {
            String privacyPolicyUrl = getString(R.string.privacyPolicyUrl);
            // An empty URL makes the click do nothing. If no activity can handle the view intent,
            // the exception is swallowed.
            if (privacyPolicyUrl.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
                } catch (Exception e) {
                    //just ignore
                }
            }
        });
    }

    private void activateNotifications() {
        // FirstTimeRun defaults to true and is then stored as false, so the notification alarm is
        // started only on the first launch.
        if (prefs.getBoolean("FirstTimeRun", true)) {
            NotificationSetterService notificationSetterService = new NotificationSetterService(this);
            notificationSetterService.startAlarm();
            prefs.edit().putBoolean("FirstTimeRun", false).apply();
        }
    }

    public void updateWidgetPreviewBackground() {
        // Only one preview task runs at a time. Later calls set the rerun flag that onPostExecute
        // checks.
        if (alreadyRunningWidgetPreviewUpdate) {
            shouldStartAgainWidgetPreviewUpdate = true;
            return;
        } else {
            alreadyRunningWidgetPreviewUpdate = true;
        }

        widgetPreviewBackground = findViewById(R.id.widget_preview_background);
        if (widgetPreviewBackground != null) {
            // The skin drawable is looked up by name, built from the stored CurrentBackground
            // value. The default value 1 yields "skin1", shown as a placeholder until the rendered
            // bitmap arrives.
            int currentBackgroundLayoutID = getResources().getIdentifier("skin" + prefs.getInt("CurrentBackground", 1), "drawable", getPackageName());
            widgetPreviewBackground.setImageResource(currentBackgroundLayoutID);
        }
        // The spinner stays visible until onPostExecute hides it.
        findViewById(R.id.widget_preview_progressbar).setVisibility(View.VISIBLE);
        new WidgetPreviewUpdateAsyncTask(this).execute();
    }

    private void unlockSkinsByVideoReward() {
        LordOfTheSkins lordOfTheSkins = LordOfTheSkins.getInstance(this);
        lordOfTheSkins.unlockSkin();
        // Once no locked skin remains, the notification alarm is stopped.
        if (!lordOfTheSkins.isThereAnyLockedSkin()) {
            NotificationSetterService notificationSetterService = new NotificationSetterService(this);
            notificationSetterService.stopAlarm();
        }
        mPagerAdapter.bgSettingsFragment.refreshLayout();
        Toast.makeText(this, getString(R.string.skin_unlocked_by_watching_video), Toast.LENGTH_LONG).show();
    }

    /**
     * This AsyncTask updates the widget preview background of MainActivity.
     * It holds a weak reference to avoid leaking the activity.
     */
    private static class WidgetPreviewUpdateAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * A weak reference lets the activity be collected while the task is still running.
         */
        private WeakReference<MainActivity> activityReference;

        WidgetPreviewUpdateAsyncTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The full background is rebuilt and read back through WidgetGraphic off the main
            // thread.
            return updateWidgetPreviewBackgroundWork(activityReference.get());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MainActivity mainActivity = activityReference.get();
            // The result is dropped if the activity is gone or finishing. In that case the running
            // flag is not reset, but a destroyed activity no longer uses it.
            if (mainActivity != null && !mainActivity.isFinishing()) {
                if (mainActivity.widgetPreviewBackground != null) {
                    mainActivity.widgetPreviewBackground.setImageBitmap(bitmap);
                }
                mainActivity.findViewById(R.id.widget_preview_progressbar).setVisibility(View.INVISIBLE);
                mainActivity.alreadyRunningWidgetPreviewUpdate = false;
                // Runs the single coalesced redraw requested while this task was busy.
                if (mainActivity.shouldStartAgainWidgetPreviewUpdate) {
                    mainActivity.shouldStartAgainWidgetPreviewUpdate = false;
                    mainActivity.updateWidgetPreviewBackground();
                }
            }
        }
    }

    /**
     * recreateFinalBG rebuilds the combined widget background, and getFinalBG returns the
     * resulting bitmap for display.
     */
    public static Bitmap updateWidgetPreviewBackgroundWork(MainActivity context) {
        context.widgetPreviewBackground = context.findViewById(R.id.widget_preview_background);
        WidgetGraphic.recreateFinalBG(context);
        return WidgetGraphic.getFinalBG(context);
    }

    public void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Returns false when the connectivity service is unavailable or there is no active
        // network. A network that is still connecting counts as online.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // register the activity's message receiver with this activity's local broadcast manager
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, sMessageReceiverIntentFilter);
        // Setting this after registration means the activity reports itself active only once it
        // can receive broadcasts.
        isActiveInstance = true;
        hideSystemUI();
    }

    @Override
    public void onPause() {
        // unregister the activity's message receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
        isPaused = true;
        isActiveInstance = false;
        // Each time the settings screen is left, the home screen widget is refreshed, so it picks
        // up any changes made there.
        updateAppWidget();
        // get current Position
        int currentItem = mViewPager.getCurrentItem();
        // save it
        prefs.edit().putInt("CurrentTab", currentItem).apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Native ads are released only when the activity is really finishing, not when it is
        // merely moved to the background.
        if (isFinishing()) {
            NativeAdsManager.getInstance().destroyNativeAds();
        }
    }

    @Override
    protected void onDestroy() {
        // The loading timer must not finish, animate or open the tutorial once the activity is
        // gone.
        loadingTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void OnRefreshFinish(Context context) {
        // When the last weather operation was a location text search, the result populates the
        // location list. Any other operation redraws the preview with the new weather.
        if (prefs.getInt("WeatherOperation", Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER) == Constants.WEATHER_OPERATION_SEARCH_TEXT_FOR_LOCATIONS) {
            mPagerAdapter.weatherSettingsFragment.updateLocationList();
        } else {
            updateWidgetPreviewBackground();
        }
    }

    @Override
    public void onNativeAdLoaded() {
        if (getResources().getBoolean(R.bool.nativeAdLayouts)) {
            // Each fragment receives an ad only if its resource flag is on, its view has been
            // created and it is not already showing one. This avoids replacing an ad on every
            // load.
            if (mPagerAdapter.layoutsFragment.getView() != null && !mPagerAdapter.layoutsFragment.isShownNativeAd()) {
                mPagerAdapter.layoutsFragment.updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
            }
        }

        if (getResources().getBoolean(R.bool.nativeAdTime)) {
            if (mPagerAdapter.timeSettingsFragment.getView() != null && !mPagerAdapter.timeSettingsFragment.isShownNativeAd()) {
                mPagerAdapter.timeSettingsFragment.updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
            }
        }

        if (getResources().getBoolean(R.bool.nativeAdDate)) {
            if (mPagerAdapter.dateSettingsFragment.getView() != null && !mPagerAdapter.dateSettingsFragment.isShownNativeAd()) {
                mPagerAdapter.dateSettingsFragment.updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
            }
        }

        if (getResources().getBoolean(R.bool.nativeAdWeather)) {
            if (mPagerAdapter.weatherSettingsFragment.getView() != null && !mPagerAdapter.weatherSettingsFragment.isShownNativeAd()) {
                mPagerAdapter.weatherSettingsFragment.updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
            }
        }

        if (getResources().getBoolean(R.bool.nativeAdsBackgrounds)) {
            if (mPagerAdapter.bgSettingsFragment.getView() != null && !mPagerAdapter.bgSettingsFragment.isShownNativeAd()) {
                // The backgrounds fragment takes the whole list of loaded ads rather than one
                // random ad. The 250 ms delay postpones that update on the main thread.
                new Handler().postDelayed(() -> mPagerAdapter.bgSettingsFragment.updateNativeAds(NativeAdsManager.getInstance().getListOfNativeAds()), 250);
            }
        }
    }

    @Override
    public void onNativeAdFailedToLoad(LoadAdError error) {
        // do nothing
    }

    @Override
    public void onVideoAdDismissedFullScreenContent() {
        // do nothing
    }

    @Override
    public void onUserEarnedReward() {
        // Earning the reward unlocks a skin right away, without waiting for the ad to be
        // dismissed.
        isFullVideoWatched = true;
        unlockSkinsByVideoReward();
    }

    @Override
    public void onVideoAdFailedToShowFullScreenContent() {
        // A long toast is the only feedback, and no skin is unlocked on this path.
        Toast.makeText(this, getString(R.string.video_reward_error), Toast.LENGTH_LONG).show();
    }
}
