/*
 * Shows one page of explanation content whose layout resource id comes from the fragment
 * arguments, and adds a native ad when that layout has a linear_native container. onCreateView
 * requests an ad and inflates the page. The ad arrives later through the listener, which discards
 * it if the page's view is gone and otherwise hands it to setNative to build and style the ad
 * view. The ad is kept in a field so that onDestroyView can destroy it along with the page's view.
 */
package clock.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import clock.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class ExplanationFragment extends Fragment {

    private View rootView;
    /**
     * The ad currently shown, held so that it can be destroyed in onDestroyView.
     */
    private NativeAd nativeAd;

    /**
     * The layout id goes in the arguments bundle, which the fragment framework keeps when it
     * recreates the fragment.
     */
    public static ExplanationFragment newInstance(int layoutId) {
        ExplanationFragment fragment = new ExplanationFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int layoutId = 0;
        if (getArguments() != null) {
            // Read from the arguments set by newInstance.
            layoutId = getArguments().getInt("layoutId", 0);
        }
        // Only requests the ad; the result arrives later through the listener set up in
        // loadNative.
        loadNative();
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }


    private void loadNative() {
        // The ad unit id comes from the ad_mob_native_id string resource.
        AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.ad_mob_native_id))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        // A page whose view is gone, or that is detached, has nowhere to show it.
                        if (getView() == null) {
                            nativeAd.destroy();
                            return;
                        }
                        setNative(nativeAd);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // On failure nothing is added, so the page shows only its own layout.
                        super.onAdFailedToLoad(adError);

                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void setNative(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        LinearLayout nativeLayout = rootView.findViewById(R.id.linear_native);
        // Layouts without a linear_native view show no ad, although the ad is still kept in the
        // field and destroyed with the view.
        if (nativeLayout != null) {
            nativeLayout.removeAllViews();
            if (nativeAd != null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                nativeLayout.setVisibility(View.VISIBLE);
                NativeAdView nativeAdView = new NativeAdView(getContext());
                View nativeAdRootView = inflater.inflate(R.layout.native_ad_item_small, null);
                nativeAdView.addView(nativeAdRootView);

                RelativeLayout mediaContainer = nativeAdView.findViewById(R.id.mediaContainer);
                TextView header = nativeAdView.findViewById(R.id.nativeTitle);
                TextView cta = nativeAdView.findViewById(R.id.nativeCTA);
                RelativeLayout adLabelHolder = nativeAdView.findViewById(R.id.nativeAdLabelContainer);

                // Create background drawable
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                if(getResources().getBoolean(R.bool.native_home_cta_radius)) {
                    // The radius is 5 dp converted with the system display density; at density 3
                    // that is 15 px on every corner. It is applied when native_home_cta_radius is
                    // true.
                    float cornerRadius = 5.0f * Resources.getSystem().getDisplayMetrics().density;
                    backgroundDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius});
                }
                backgroundDrawable.setColor(ContextCompat.getColor(getContext(), R.color.nativeCtaBgdColor));
                if(getResources().getBoolean(R.bool.native_home_cta_stroke)) {
                    // A 2 dp outline, rounded to whole pixels (6 px at density 3), is added when
                    // native_home_cta_stroke is true.
                    backgroundDrawable.setStroke(Math.round(2.0f * Resources.getSystem().getDisplayMetrics().density), ContextCompat.getColor(getContext(), R.color.nativeCtaStrokeColor));
                }

                // cta and other colors
                cta.setBackground(backgroundDrawable);
                cta.setTextColor(ContextCompat.getColor(getContext(), R.color.nativeCtaTextColor));
                header.setTextColor(ContextCompat.getColor(getContext(), R.color.nativeTitleColor));
                nativeAdView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.nativeBgdColor));

                if (header != null)
                    header.setText(nativeAd.getHeadline());

                cta.setText(nativeAd.getCallToAction());

                // Ad Label
                TextView adLabel = new TextView(getContext());
                adLabel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                adLabel.setText("AD");
                int paddingInPixels = dipToPixels(getContext(), 5);
                adLabel.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
                adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                adLabel.setTypeface(null, Typeface.BOLD);
                // Create ad label background drawable
                GradientDrawable backgroundDrawableAdLabel = new GradientDrawable();
                backgroundDrawableAdLabel.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawableAdLabel.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                backgroundDrawableAdLabel.setColor(Color.parseColor("#77000000"));
                adLabelHolder.setBackground(backgroundDrawableAdLabel);
                adLabel.setTextColor(Color.WHITE);
                adLabelHolder.removeAllViews();
                adLabelHolder.addView(adLabel);

                // Registers the headline and call-to-action text views as the ad's asset views.
                if (header != null)
                    nativeAdView.setHeadlineView(header);
                if (cta != null)
                    nativeAdView.setCallToActionView(cta);

                if(mediaContainer!=null) {
                    // A MediaView filling the container replaces its contents and is registered as
                    // the ad's media view.
                    MediaView mediaView = new MediaView(getContext());
                    mediaView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mediaContainer.removeAllViews();
                    mediaContainer.addView(mediaView);

                    nativeAdView.setMediaView(mediaView);
                }

                // Bound last, after all asset views are registered.
                nativeAdView.setNativeAd(nativeAd);
                nativeLayout.addView(nativeAdView);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The shown ad goes with its view; a new view loads a new one.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroyView();
    }

    /**
     * Converts density-independent pixels to whole pixels for this context; for example, 5 dip at
     * density 2 gives 10.
     */
    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics));
    }
}
