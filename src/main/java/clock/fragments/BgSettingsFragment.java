/*
 * Shows the backgrounds in a two-column grid whose list mixes skin numbers with ad slots. setData
 * fills mData with skin numbers from 1 to the total and inserts placeholders at fixed indices. If
 * native ads are already loaded, updateNativeAds swaps those placeholders for ad items.
 * onCreateView builds the adapter over that same list, then returns to the position saved by
 * onPause or scrolls to the selected skin. Ads that arrive later go through updateNativeAds, and
 * its refreshLayout tells the adapter that the list changed.
 */
package clock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clock.R;
import clock.adapters.BaseAdapterWithAds;
import clock.adapters.SkinsAdapter;
import clock.adsHelpers.NativeAdsManager;
import clock.graphicFactory.WidgetGraphic;
import clock.skinHelper.LordOfTheSkins;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

/**
 * Fragment class to show the list of background available.
 */
public class BgSettingsFragment extends Fragment {

    private SkinsAdapter mSkinsAdapter;
    private RecyclerView mItemsRecyclerView;
    private boolean mShownNativeAd = false;
    private LordOfTheSkins skinsLord;
    private int currentItem = 1;
    /**
     * -1 means no saved position; a rebuilt view scrolls back to whatever onPause stored here.
     */
    private int firstVisibleItemIndex = -1;
    private ArrayList<Integer> nativePositions = new ArrayList<>();

    /**
     * Holds Integer skin numbers, EmptyItem placeholders and NativeAdItem ads; the adapter is
     * given this same list.
     */
    private ArrayList<Object> mData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_background_settings, container, false);
        skinsLord = LordOfTheSkins.getInstance(getActivity());


        mItemsRecyclerView = view.findViewById(R.id.items_recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        mItemsRecyclerView.setLayoutManager(gridLayoutManager);
        // init the native banner boolean to false; setData sets it when it fills the ad slots
        mShownNativeAd = false;
        setData();

        BaseAdapterWithAds.NativeAdSettings nativeAdSettings = new BaseAdapterWithAds.NativeAdSettings();
        nativeAdSettings.setBgdColor(getResources().getColor(R.color.nativeBgdColor));
        nativeAdSettings.setTitleColor(getResources().getColor(R.color.nativeTitleColor));
        nativeAdSettings.setCtaTextColor(getResources().getColor(R.color.nativeCtaTextColor));
        nativeAdSettings.setRadius(getResources().getBoolean(R.bool.nativeCtaRadius));
        nativeAdSettings.setCtaBgdColor(getResources().getColor(R.color.nativeCtaBgdColor));
        nativeAdSettings.setStroke(getResources().getBoolean(R.bool.nativeCtaStroke));
        nativeAdSettings.setCtaStrokeColor(getResources().getColor(R.color.nativeCtaStrokeColor));

        mSkinsAdapter = new SkinsAdapter(getActivity(), mData, nativeAdSettings, true);
        mItemsRecyclerView.setAdapter(mSkinsAdapter);
        if (firstVisibleItemIndex >= 0) {
            scrollToLastSavedPosition();
        }
        else {
            scrollToSelectedItem();
        }

        return view;
    }

    private void setData() {
        int numOfSkins = skinsLord.getTotalNumOfSkins();
        int offset = 2;
        nativePositions.clear();
        mData.clear();
        // skins plus one ad slot after every five skins
        int TOTAL_ITEM_COUNT = (numOfSkins - 2) / 5 + 1 + numOfSkins;

        // With 12 skins the total is 10/5 + 1 + 12 = 15, so slots go at 2, 8 and 14. With fewer
        // than 2 skins the total is at most 2, so no slot is made, because Java's integer division
        // turns (0-2)/5 into 0.
        while (offset < TOTAL_ITEM_COUNT) {
            nativePositions.add((offset));
            offset += 6;
        }

        for (int i = 0; i < numOfSkins; ) {
            mData.add(++i);
        }

        // Inserting in ascending order shifts the later items, so each recorded index is where its
        // slot ends up. For 12 skins the list reads 1, 2, slot, 3..7, slot, 8..12, slot, and the
        // last insert lands at the end.
        for (int position : nativePositions) {
            mData.add(position, new BaseAdapterWithAds.EmptyItem());
        }

        // This runs from onCreateView before the adapter exists, so refreshLayout does nothing
        // here and the new adapter reads the already updated list.
        if (NativeAdsManager.getInstance().areNativeAdsAvailable()) {
            updateNativeAds(NativeAdsManager.getInstance().getListOfNativeAds());
        }

    }

    @Override
    public void onPause() {
        if (mItemsRecyclerView != null) {
            LinearLayoutManager layoutManager =
                    ((LinearLayoutManager) mItemsRecyclerView.getLayoutManager());
            // GridLayoutManager extends LinearLayoutManager, so the cast holds. An empty list
            // yields NO_POSITION (-1), which makes the next onCreateView fall back to the selected
            // skin.
            firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
        }

        super.onPause();
    }

    private void scrollToSelectedItem() {
        // The 50 ms delay gives the RecyclerView a height first. If the skin is not found, newPos
        // keeps currentItem and is used as a position directly.
        mItemsRecyclerView.postDelayed(() -> {
            int newPos = currentItem;
            for (int pos = 0; pos < mData.size(); ++pos) {
                Object item = mData.get(pos);
                if (item instanceof Integer) {
                    int skin = (int) item;
                    if (skin == currentItem) {
                        newPos = pos;
                        break;
                    }
                }
            }
            LinearLayoutManager layoutManager = ((LinearLayoutManager) mItemsRecyclerView.getLayoutManager());
            // The offset is half the view height minus 3/10 of the screen width: a height of 1600
            // and a width of 1000 give 800 - 300 = 500 pixels.
            layoutManager.scrollToPositionWithOffset(newPos, mItemsRecyclerView.getHeight() / 2 - WidgetGraphic.getScreenWidth() * 3 / 5 / 2);
        }, 50);
    }

    private void scrollToLastSavedPosition() {
        if (firstVisibleItemIndex >= 0) {
            mItemsRecyclerView.getLayoutManager().scrollToPosition(firstVisibleItemIndex);
        }
    }

    public void updateNativeAds(ArrayList<NativeAd> ads) {
        // Slot i gets ad i, and slots beyond the ad count keep their placeholder. The shown flag
        // is set whenever the nativeAdsBackgrounds flag is on, even if no slot was filled.
        if (getContext().getResources().getBoolean(R.bool.nativeAdsBackgrounds)) {
            for (int i = 0; i < nativePositions.size(); i++) {
                if (mData.size() > nativePositions.get(i) && i < ads.size())
                    mData.set(nativePositions.get(i), new BaseAdapterWithAds.NativeAdItem(ads.get(i)));
            }
            mShownNativeAd = true;
            refreshLayout();
        }
    }

    public void refreshLayout() {
        if (mSkinsAdapter != null) mSkinsAdapter.notifyDataSetChanged();
    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

}
