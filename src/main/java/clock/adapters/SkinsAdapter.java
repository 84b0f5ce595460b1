/*
 * Shows background skins together with the ad and empty items held in the inherited mData list,
 * marking each skin as locked or unlocked and flagging the selected one. In mData, skins appear as
 * Integer order numbers. bind turns each number into a drawable name and attaches either the
 * select listener or the locked listener. Selecting a skin saves it to the "AppPrefs" preferences,
 * redraws the old and new items and sends a local broadcast. Tapping a locked skin offers a
 * rewarded video or a notice and records that skin with LordOfTheSkins. The extra holder's buttons
 * open the store, a rating page or a share.
 */
package clock.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import clock.R;
import clock.activities.MainActivity;
import clock.adsHelpers.VideoRewardManager;
import clock.graphicFactory.WidgetGraphic;
import clock.shareHelpers.ShareManager;
import clock.skinHelper.LordOfTheSkins;

import java.util.ArrayList;

public class SkinsAdapter extends BaseAdapterWithAds {

    /**
     * Both listeners are built in createViewHolder, so bind depends on at least one view holder
     * having been created first; every bound item shares them.
     */
    private View.OnClickListener unlockedOnClickListener;
    private View.OnClickListener lockedOnClickListener;
    private LordOfTheSkins skinsLord;
    /**
     * Order number of the selected skin, counted from 1 to match the "CurrentBackground" default;
     * it is reloaded from preferences each time a view holder is created.
     */
    private int currentItem = 1;



    public SkinsAdapter(Activity activity, ArrayList<Object> data,
                        NativeAdSettings nativeAdSettings, boolean showBottomPadding) {
        super(activity, data, nativeAdSettings, showBottomPadding);
    }



    private void selectItem(View v) {
        // Saved so the previously selected item can be redrawn without its selection mark.
        int oldSelection = currentItem;
        // bind sets each item's tag to its skin order number, so the tag is the selection.
        currentItem = (int) v.getTag();

        SharedPreferences prefs = mActivity.getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);
        // apply writes in the background, but currentItem is already updated, so rebinding shows
        // the new choice at once.
        prefs.edit()
                .putInt("CurrentBackground", currentItem)
                .apply();

        // Order numbers start at 1 while getRealItemPosition counts skins from 0, hence the minus
        // one; this assumes the skin entries in mData are ordered by order number. A null payload
        // asks for a full rebind of each item.
        notifyItemChanged(getRealItemPosition(oldSelection - 1), null);
        notifyItemChanged(getRealItemPosition(currentItem - 1), null);

        // Local broadcast, so only receivers registered in this app for this action hear that the
        // background changed.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
    }



    // Maps a skin index to its adapter position, skipping ad and empty items
    private int getRealItemPosition(int position) {
        // Starts at -1 so the first skin entry counts as 0. Example: mData = [ad, 1, 2, ad, 3] and
        // position 2 skips index 0, counts index 1 as 0 and index 2 as 1, skips index 3, and
        // counts index 4 as 2, returning 4.
        int currentPosition = -1;

        for(int i = 0; i < mData.size(); i++) {

            if(!(mData.get(i) instanceof EmptyItem) &&
                    !(mData.get(i) instanceof NativeAdItem)) {
                currentPosition++;

                if(position == currentPosition) {
                    return i;
                }
            }
        }

        // Returned when position is negative or is not below the number of skin entries.
        return -1;
    }



    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Reloading here keeps currentItem in line with the stored choice whenever new holders are
        // made.
        SharedPreferences prefs = mActivity.getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);
        currentItem = prefs.getInt("CurrentBackground", 1);
        skinsLord = LordOfTheSkins.getInstance(mActivity);

        // The listeners are rebuilt on every call; holders bound earlier keep the older instances,
        // which act the same.
        unlockedOnClickListener = v -> selectItem(v);

        lockedOnClickListener = v -> {

            //Offer a rewarded video when one is available
            if (VideoRewardManager.getInstance().isVideoAvailable()) {
                showAlertWatchVideo(v.getContext());
            }else{
                showAlertUnlocked(v.getContext());
            }

            // Showing a dialog does not block, so the tapped order number is stored with the skins
            // instance right away, before the user answers.
            skinsLord.setOrderNumOfSkinToUnlock((Integer) v.getTag());
        };

        View view = inflater.inflate(R.layout.layout_bg_item, parent, false);
        return new ViewItemHolder(view);
    }



    @Override
    public RecyclerView.ViewHolder createEmptyViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_bg_extra_item, parent, false);
        return new ExtraHolder(view);
    }



    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        super.bind(holder, position);
        
        // The cast and the int unboxing below assume the item at this position is an Integer skin
        // entry.
        ViewItemHolder viewItemHolder = (ViewItemHolder) holder;

        int orderNum = (int) mData.get(position);
        // Drawable names follow the pattern skin<n>; for example, order number 7 looks up drawable
        // skin7.
        String skinImageName = "skin" + orderNum;

        // The transparent skin, whose order number comes from a string resource, uses a separate
        // skin<n>icon drawable as its thumbnail.
        if(orderNum == Integer.parseInt(mActivity.getResources().getString(R.string.transparent_background_order_num))) {
            skinImageName = skinImageName + "icon";
        }

        // getIdentifier returns 0 when no drawable has that name.
        int skinImageId = mActivity.getResources().getIdentifier(skinImageName, "drawable", mActivity.getPackageName());

        viewItemHolder.itemBgImage.setImageResource(skinImageId);
        viewItemHolder.item.setTag(orderNum);

        // The lock icon and listener are set in both branches because recycled holders move
        // between locked and unlocked skins.
        if(skinsLord.isUnlocked(orderNum)) {
            viewItemHolder.itemLockImage.setVisibility(View.INVISIBLE);
            viewItemHolder.item.setOnClickListener(unlockedOnClickListener);
        }else {
            viewItemHolder.itemLockImage.setVisibility(View.VISIBLE);
            viewItemHolder.item.setOnClickListener(lockedOnClickListener);
        }

        // The selection mark is likewise set both ways, so a recycled holder never keeps a stale
        // mark.
        if(orderNum == currentItem) {
            viewItemHolder.itemSelectionImage.setVisibility(View.VISIBLE);
        }else {
            viewItemHolder.itemSelectionImage.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * The dialog cannot be cancelled, so one of its two buttons must be pressed. The negative
     * button calls MainActivity.hideSystemUI, and that cast requires the hosting activity to be a
     * MainActivity.
     */
    private void showAlertWatchVideo(Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getString(R.string.alert_title_notice))
                .setMessage(context.getString(R.string.alert_text_watch_video_to_unlock))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    // The cast requires the dialog's context to be an Activity; a false result
                    // means no video was shown, and the user gets a toast instead.
                    if(!VideoRewardManager.getInstance().showVideoReward((Activity) context))
                        Toast.makeText(context, context.getString(R.string.video_reward_unavailable), Toast.LENGTH_SHORT).show();
                    })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        ((MainActivity) mActivity).hideSystemUI();
                    })
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .show();
    }



    /**
     * A single-button notice that also cannot be cancelled; pressing the button calls hideSystemUI
     * on the host activity.
     */
    private void showAlertUnlocked(Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getString(R.string.alert_title_notice))
                .setMessage(context.getString(R.string.alert_message_background_locked))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    ((MainActivity) mActivity).hideSystemUI();
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .show();
    }



    //===========================================================================
    //==== ViewItemHolder class ==============================================
    //===========================================================================
    private class ViewItemHolder extends RecyclerView.ViewHolder {
        FrameLayout item;
        ImageView itemBgImage;
        ImageView itemLockImage;
        ImageView itemSelectionImage;



        ViewItemHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.bg_item);
            itemSelectionImage = itemView.findViewById(R.id.bg_selection_image);
            itemBgImage = itemView.findViewById(R.id.bg_item_bg_image);
            itemLockImage = itemView.findViewById(R.id.bg_item_lock_image);
        }
    }



    //===========================================================================
    //==== ExtraHolder class ==============================================
    //===========================================================================
    private class ExtraHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView txtMoreApps;
        private TextView txtRate;
        private TextView txtShare;



        ExtraHolder(View view) {
            super(view);

            txtMoreApps = view.findViewById(R.id.txtMoreApps);
            txtRate = view.findViewById(R.id.txtRate);
            txtShare = view.findViewById(R.id.txtShare);

            // The background colour, call-to-action colours, rounded corners and stroke all come
            // from resources; the corners and stroke are each switched on by a boolean resource.
            view.setBackgroundColor(mActivity.getResources().getColor(R.color.nativeBgdColor));

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            if(mActivity.getResources().getBoolean(R.bool.nativeCtaRadius)){
                float radius = WidgetGraphic.convertDpToPixel(5, mActivity);
                // Eight values give the x and y radius for each of the four corners, all 5 dp
                // here.
                gradientDrawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius } );
            }

            gradientDrawable.setColor(mActivity.getResources().getColor(R.color.nativeCtaBgdColor));
            if(mActivity.getResources().getBoolean(R.bool.nativeCtaStroke)){
                gradientDrawable.setStroke((int) WidgetGraphic.convertDpToPixel(3, mActivity), mActivity.getResources().getColor(R.color.nativeCtaStrokeColor));
            }

            txtMoreApps.setTextColor(mActivity.getResources().getColor(R.color.nativeCtaTextColor));
            txtRate.setTextColor(mActivity.getResources().getColor(R.color.nativeCtaTextColor));
            txtShare.setTextColor(mActivity.getResources().getColor(R.color.nativeCtaTextColor));

            // One drawable instance is shared by all three views, so changing it later would
            // change all three.
            txtMoreApps.setBackground(gradientDrawable);
            txtRate.setBackground(gradientDrawable);
            txtShare.setBackground(gradientDrawable);

            txtMoreApps.setOnClickListener(this);
            txtRate.setOnClickListener(this);
            txtShare.setOnClickListener(this);
        }



        @Override
        public void onClick(View view) {
            // One listener serves all three text views, so the action is chosen by the clicked
            // view's id.
            int id = view.getId();

            if(id == R.id.txtMoreApps) {
                moreApps(mActivity);
            }else if(id == R.id.txtRate) {
                rateApp(mActivity);
            }else if(id == R.id.txtShare) {
                // Shares a store-page link for this app, built from the package name, through
                // ShareManager.
                ShareManager.getInstance().initShareManagerForSharingText(mActivity, "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName(), "", "");
                ShareManager.getInstance().shareViaSocialNetworks();
            }
        }
    }



    private static void rateApp(Activity context){
        // Tries the market URI first. If no activity handles it, the code falls back to the web
        // store page, and if that also fails it shows a toast.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }

            catch (Exception ee){
                Toast.makeText(context, context.getString(R.string.rating_error), Toast.LENGTH_SHORT).show();
            }
        }
    }



    private static void moreApps(Activity context) {
        Intent intent= new Intent(Intent.ACTION_VIEW);
        // The more_apps string resource supplies the publisher name for the store search query.
        intent.setData(Uri.parse("market://search?q=pub:" + context.getString(R.string.more_apps)));

        try {
            // Any Exception, not only ActivityNotFoundException, triggers the web fallback, which
            // reuses the same intent with new data.
            context.startActivity(intent);
        }
        catch (Exception e) {
            try {
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + context.getString(R.string.more_apps)));
                context.startActivity(intent);
            }
            catch (Exception ee) {
                Toast.makeText(context, context.getString(R.string.gp_error),Toast.LENGTH_SHORT).show();
            }
        }
    }
}
