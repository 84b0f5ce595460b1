/*
 * Lets the user pick one of four widget layouts from preview images and can show one native ad
 * below them. onCreateView must run first because it sets rootView and prefs, which the other
 * methods use. A tap saves the layout number under "SelectedLayout", moves the highlight outline
 * to that preview, and sends a local broadcast so the widget preview refreshes.
 * updateNativeAdLayout builds a small ad view styled from resource colours and flags, puts it in
 * the nativeAd1 container, and records whether an ad is showing.
 */
package clock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import clock.R;
import clock.adsHelpers.NativeAdsManager;
import clock.graphicFactory.WidgetGraphic;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class LayoutsFragment extends Fragment
{
    /**
     * Static, so it keeps the value set by any earlier instance; it is assigned only when an
     * activity is attached.
     */
    private static SharedPreferences prefs;
    private View rootView;
    /**
     * Slot 0 is never filled, so indices 1 to 4 match the layout numbers used in view tags and the
     * stored preference.
     */
    private final ImageView[] exampleLayout = new ImageView[5];
    private int selectedLayout;
    private boolean mShownNativeAd = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getActivity() != null)
        {
            prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        }
        rootView = inflater.inflate(R.layout.fragment_layout_settings, container, false);

        // scale and adjust the ImageViews of the layout selector to the device's resolution
        exampleLayout[1] = adjustImageView(R.id.exampleLayout1);
        exampleLayout[2] = adjustImageView(R.id.exampleLayout2);
        exampleLayout[3] = adjustImageView(R.id.exampleLayout3);
        exampleLayout[4] = adjustImageView(R.id.exampleLayout4);

        updateLayoutSelection();

        // Cleared on each new view so the flag reflects only ads attached to this view.
        mShownNativeAd = false;

        if (getActivity() != null && NativeAdsManager.getInstance().areNativeAdsAvailable()) {
            updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
        }

        return rootView;
    }

    private ImageView adjustImageView(int id)
    {
        ImageView thisExampleLayout = rootView.findViewById(id);
        // Width is the full screen width; height is half of the screen width minus the root's
        // horizontal padding, e.g. 1080 minus 40 and 40 padding gives 500 px.
        thisExampleLayout.setLayoutParams(new TableRow.LayoutParams(WidgetGraphic.getScreenWidth(), (WidgetGraphic.getScreenWidth() - rootView.getPaddingLeft() - rootView.getPaddingRight()) / 2));
        thisExampleLayout.setOnClickListener(v -> {
            // The view tag holds the layout number as text, e.g. "3" becomes 3, which also indexes
            // exampleLayout.
            int newSelectedLayout = Integer.parseInt((String) v.getTag());

            // Tapping the layout that is already selected skips the save and the broadcast.
            if (newSelectedLayout != selectedLayout) {
                setLayout(newSelectedLayout);
            }
        });

        return thisExampleLayout;
    }

    private void updateLayoutSelection()
    {
        // Clearing every outline first leaves exactly one preview highlighted.
        removeSelectionOutlines();
        // Defaults to 1 when nothing is stored; the value must lie between 1 and 4 because it
        // indexes the array directly.
        selectedLayout = prefs.getInt("SelectedLayout", 1);
        exampleLayout[selectedLayout].setBackgroundResource(R.drawable.example_layout_outline);
    }

    private void removeSelectionOutlines()
    {
        for (ImageView exampleLayout : exampleLayout)
        {
            if (exampleLayout != null) {
                exampleLayout.setBackgroundResource(0);
            }
        }
    }

    private void setLayout(int layout)
    {
        // apply updates the in-memory preferences at once, so updateLayoutSelection reads the new
        // value even before the write to disk finishes.
        prefs.edit().putInt("SelectedLayout", layout).apply();
        updateLayoutSelection();

        if (getActivity() != null) {
            // Sent only after the preference is saved, so receivers that refresh the preview can
            // read the new layout.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }

    // ---------- NATIVE ADS ---------- //
    public boolean isShownNativeAd() { return mShownNativeAd; }

    public void removeNativeAds()
    {
        // If the view has not been created yet, no view is touched, but the flag is still cleared.
        if (rootView != null && rootView.findViewById(R.id.nativeAd1) != null) {
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
        }
        mShownNativeAd = false;
    }

    public void updateNativeAdLayout(NativeAd nativeAd)
    {
        // When this resource flag is off, ads are disabled and the method returns before touching
        // any view.
        if (!getContext().getResources().getBoolean(R.bool.nativeAdLayouts)) {
            return;
        }

        if (getActivity() != null)
        {
            ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).removeAllViews();

            // A null ad hides the container and clears the flag instead of leaving it empty but
            // visible.
            if (nativeAd == null) {
                removeNativeAds();
                return;
            }

            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
            {
                mShownNativeAd = true;
                View nativeAdItem = inflater.inflate(R.layout.native_ad_item_small, null);

                // The inflated item is wrapped in a NativeAdView, and the asset views below are
                // looked up through that wrapper.
                NativeAdView adView = new NativeAdView(getActivity());
                adView.addView(nativeAdItem);

                // set ad assets
                RelativeLayout adMediaContainer = adView.findViewById(R.id.mediaContainer);
                TextView adTitle = adView.findViewById(R.id.nativeTitle);
                TextView adCTA = adView.findViewById(R.id.nativeCTA);
                RelativeLayout adLabel = adView.findViewById(R.id.nativeAdLabelContainer);

                // set CTA background
                GradientDrawable adCTABgd = new GradientDrawable();
                adCTABgd.setShape(GradientDrawable.RECTANGLE);
                if (getResources().getBoolean(R.bool.nativeCtaRadius)) {
                    float cornerRadius = NativeAdsManager.dipToPixels(getContext(), 5f);
                    // Eight values give the x and y radius for each of the four corners, all 5 dp.
                    adCTABgd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
                }
                adCTABgd.setColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaBgdColor));
                if (getResources().getBoolean(R.bool.nativeCtaStroke)) {
                    adCTABgd.setStroke(NativeAdsManager.dipToPixels(getContext(), 3.0f), ContextCompat.getColor(getActivity(), R.color.nativeCtaStrokeColor));
                }

                adCTA.setBackground(adCTABgd);

                adCTA.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaTextColor));
                adTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeTitleColor));

                adView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nativeBgdColor));

                NativeAdsManager.getInstance().prepareNativeAdView(nativeAd, adView, null, adMediaContainer, adTitle, adCTA, adLabel, getActivity());

                // The container becomes visible only after the ad has been prepared.
                rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
                ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).addView(adView);
            }
        }
    }
}
