/*
 * Shows the setup tutorial as a pager of explanation pages, with an optional banner ad and a title
 * scaled to fill the screen width. The opening page is chosen from the device manufacturer, and
 * the exit view simply goes back.
 */
package clock.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import clock.R;
import clock.adapters.ExplanationsPagerAdapter;
import clock.graphicFactory.WidgetGraphic;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class TutorialActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        initAdMobSDK();

        adjustTitleSize();
        updateTabs();
    }

    private void initAdMobSDK() {
        // The banner is loaded only when the tutorial-specific resource flag is on.
        if (getResources().getBoolean(R.bool.bannerTutorialScreenEnabled)) {
            loadBanner();
        }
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

        // The adaptive banner takes its width in dp, so the pixel width is divided by density. For
        // example, 720 px at density 2.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void adjustTitleSize() {
        final TextView clockAlmostReadyTextView = findViewById(R.id.title_explanations);
        String clockAlmostReadyText = clockAlmostReadyTextView.getText().toString();

        TextPaint textPaint = clockAlmostReadyTextView.getPaint();
        // adjust to screen
        float textSize = WidgetGraphic.findMaxFontSizeToFitWidth(clockAlmostReadyText, WidgetGraphic.getScreenWidth(),
                WidgetGraphic.getScreenWidth(), textPaint);
        // setTextSize(float) interprets its argument in sp, so the computed size is divided by
        // WidgetGraphic's scale before being applied.
        textSize /= WidgetGraphic.getScale();
        clockAlmostReadyTextView.setTextSize(textSize);
    }

    private void updateTabs() {

        ExplanationsPagerAdapter pagerAdapter = new ExplanationsPagerAdapter(getSupportFragmentManager(),this);

        ViewPager explanationsPager = findViewById(R.id.pagerExp);
        explanationsPager.setAdapter(pagerAdapter);

        PagerTabStrip strip = findViewById(R.id.pager_title_strip_exp);
        strip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        strip.setNonPrimaryAlpha(0.5f);

        // select the instructions page that matches the device manufacturer
        int currentItemPager = ExplanationsPagerAdapter.TAB_POSITION_SAMSUNG;
        if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
            currentItemPager = ExplanationsPagerAdapter.TAB_POSITION_HTC;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            currentItemPager = ExplanationsPagerAdapter.TAB_POSITION_HUAWEI;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            currentItemPager = ExplanationsPagerAdapter.TAB_POSITION_SONY;
        }

        explanationsPager.setCurrentItem(currentItemPager);
        // The exit view leaves the tutorial through the normal back behavior.
        findViewById(R.id.exit_explanations).setOnClickListener(view -> onBackPressed());
    }
}
