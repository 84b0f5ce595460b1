package clock.adapters;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import clock.R;
import clock.adsHelpers.NativeAdsManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

/**
 * List adapter whose data mixes three kinds of items: an Integer is a regular item, made by the
 * subclass in createViewHolder and bound in bind; an EmptyItem is made by the subclass in
 * createEmptyViewHolder and needs no binding; a NativeAdItem is a native ad, made and bound here.
 */
public abstract class BaseAdapterWithAds extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_EMPTY = 1;
    private static final int VIEW_TYPE_NATIVE_AD = 2;

    /**
     * Extra space below the last row, so it can scroll clear of what covers the list's bottom.
     */
    private static final float BOTTOM_PADDING_DP = 60f;

    protected Activity mActivity;
    protected ArrayList<Object> mData;
    private final NativeAdSettings mNativeAdSettings;
    private final boolean mShowBottomPadding;

    /**
     * data is used as is, not copied: after changing it, call one of the notify methods.
     */
    public BaseAdapterWithAds(Activity activity, ArrayList<Object> data,
                              NativeAdSettings nativeAdSettings, boolean showBottomPadding) {
        mActivity = activity;
        mData = data;
        mNativeAdSettings = nativeAdSettings;
        mShowBottomPadding = showBottomPadding;
    }

    protected abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder createEmptyViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    /**
     * Binds a regular item; the holder comes from createViewHolder. Does nothing here.
     */
    protected void bind(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        if (item instanceof NativeAdItem) {
            return VIEW_TYPE_NATIVE_AD;
        } else if (item instanceof EmptyItem) {
            return VIEW_TYPE_EMPTY;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_NATIVE_AD) {
            return createNativeAdViewHolder(inflater, parent);
        } else if (viewType == VIEW_TYPE_EMPTY) {
            return createEmptyViewHolder(inflater, parent, viewType);
        }
        return createViewHolder(inflater, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NativeAdViewHolder) {
            NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;
            NativeAd nativeAd = ((NativeAdItem) mData.get(position)).getNativeAd();
            NativeAdsManager.getInstance().prepareNativeAdView(nativeAd, adHolder.adView, null,
                    adHolder.mediaContainer, adHolder.title, adHolder.cta, adHolder.adLabel, mActivity);
        } else if (mData.get(position) instanceof Integer) {
            bind(holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mShowBottomPadding) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), recyclerView.getPaddingBottom() + NativeAdsManager.dipToPixels(mActivity, BOTTOM_PADDING_DP));
            // Items scroll through the padding instead of being cut off above it.
            recyclerView.setClipToPadding(false);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mShowBottomPadding) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), recyclerView.getPaddingBottom() - NativeAdsManager.dipToPixels(mActivity, BOTTOM_PADDING_DP));
        }
    }

    /**
     * Inflates native_ad_item_small inside a NativeAdView and styles it from mNativeAdSettings.
     * The ad itself is set in onBindViewHolder.
     */
    private RecyclerView.ViewHolder createNativeAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
        NativeAdView adView = new NativeAdView(mActivity);
        adView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.addView(inflater.inflate(R.layout.native_ad_item_small, adView, false));
        NativeAdViewHolder holder = new NativeAdViewHolder(adView);

        GradientDrawable ctaBgd = new GradientDrawable();
        ctaBgd.setShape(GradientDrawable.RECTANGLE);
        if (mNativeAdSettings.isRadius()) {
            float cornerRadius = NativeAdsManager.dipToPixels(mActivity, 5f);
            // An x and y radius for each of the four corners.
            ctaBgd.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        }
        ctaBgd.setColor(mNativeAdSettings.getCtaBgdColor());
        if (mNativeAdSettings.isStroke()) {
            ctaBgd.setStroke(NativeAdsManager.dipToPixels(mActivity, 3f), mNativeAdSettings.getCtaStrokeColor());
        }

        holder.cta.setBackground(ctaBgd);
        holder.cta.setTextColor(mNativeAdSettings.getCtaTextColor());
        holder.title.setTextColor(mNativeAdSettings.getTitleColor());
        adView.setBackgroundColor(mNativeAdSettings.getBgdColor());

        return holder;
    }

    private static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        NativeAdView adView;
        RelativeLayout mediaContainer;
        TextView title;
        TextView cta;
        RelativeLayout adLabel;

        NativeAdViewHolder(NativeAdView adView) {
            super(adView);

            this.adView = adView;
            mediaContainer = adView.findViewById(R.id.mediaContainer);
            title = adView.findViewById(R.id.nativeTitle);
            cta = adView.findViewById(R.id.nativeCTA);
            adLabel = adView.findViewById(R.id.nativeAdLabelContainer);
        }
    }

    /**
     * Colours and CTA shape of the native ad items.
     */
    public static class NativeAdSettings {
        private int bgdColor;
        private int titleColor;
        private int ctaTextColor;
        private int ctaBgdColor;
        private int ctaStrokeColor;
        /**
         * Rounded CTA corners (5dp).
         */
        private boolean radius;
        /**
         * A 3dp stroke of ctaStrokeColor around the CTA.
         */
        private boolean stroke;

        public int getBgdColor() {
            return bgdColor;
        }

        public void setBgdColor(int bgdColor) {
            this.bgdColor = bgdColor;
        }

        public int getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public int getCtaTextColor() {
            return ctaTextColor;
        }

        public void setCtaTextColor(int ctaTextColor) {
            this.ctaTextColor = ctaTextColor;
        }

        public int getCtaBgdColor() {
            return ctaBgdColor;
        }

        public void setCtaBgdColor(int ctaBgdColor) {
            this.ctaBgdColor = ctaBgdColor;
        }

        public int getCtaStrokeColor() {
            return ctaStrokeColor;
        }

        public void setCtaStrokeColor(int ctaStrokeColor) {
            this.ctaStrokeColor = ctaStrokeColor;
        }

        public boolean isRadius() {
            return radius;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public boolean isStroke() {
            return stroke;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }
    }

    /**
     * Placeholder item, shown through createEmptyViewHolder.
     */
    public static class EmptyItem {
    }

    /**
     * A native ad as an item of the data.
     */
    public static class NativeAdItem {
        private final NativeAd nativeAd;

        public NativeAdItem(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }

        public NativeAd getNativeAd() {
            return nativeAd;
        }
    }
}
