/*
 * Builds the date settings tab of a clock widget editor. It wires taps on the font, color,
 * relative size and format rows, stores each choice in the "AppPrefs" shared preferences, and
 * sends local broadcasts so the widget preview redraws. onCreateView must run first, since it
 * loads the static prefs that every update method reads. Font and color dialogs are opened through
 * TimeSettingsFragment, whose static oneDialogActive flag keeps a second dialog from opening;
 * onDismiss clears that flag and refreshes the previews. A native ad slot on the tab is filled or
 * hidden through NativeAdsManager.
 */
package clock.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerTabStrip;

import clock.R;
import clock.activities.MainActivity;
import clock.adsHelpers.NativeAdsManager;
import clock.graphicFactory.WidgetGraphic;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class DateSettingsFragment extends Fragment
        implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Static, so every instance of this fragment shares one preferences handle; it is set in
     * onCreateView only when the fragment has an activity.
     */
    private static SharedPreferences prefs;
    /**
     * Mirrors the "IsDateEnabled" preference; onClick reads it to ignore taps on the date rows
     * while the date is turned off.
     */
    private static boolean isDateEnabled = true;
    private View rootView;

    /**
     * True while an ad view sits in the nativeAd1 slot; set in updateNativeAdLayout and cleared by
     * removeNativeAds.
     */
    private boolean mShownNativeAd = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each setting row has three tappable views (label, preview and layout), and all three
        // reach the same branch of onClick.
        rootView = inflater.inflate(R.layout.fragment_date_settings, container, false);

        //////// Date // Top ////////
        //change font
        rootView.findViewById(R.id.selectDateFont).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFontPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFontLayout).setOnClickListener(this);
        //change color
        rootView.findViewById(R.id.selectDateColor).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColorPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColorLayout).setOnClickListener(this);
        //change relative size
        rootView.findViewById(R.id.selectDateRelativeSize).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSizePreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSizeLayout).setOnClickListener(this);
        //show format selection list dialog
        rootView.findViewById(R.id.selectDateFormat).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFormatContainer).setOnClickListener(this);
        rootView.findViewById(R.id.selectedDateFormatPreview).setOnClickListener(this);

        //get initial shared preferences
        if (getActivity() != null) {
            // Loaded before updateDateSettingsTab below, because every preview update reads prefs.
            prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            isDateEnabled = prefs.getBoolean("IsDateEnabled", true);
        } else {
            isDateEnabled = true;
        }

        CheckBox toggleDate = rootView.findViewById(R.id.toggleDate);
        toggleDate.setChecked(isDateEnabled);
        rootView.findViewById(R.id.toggleDateContainer).setOnClickListener(this);

        // Brings every preview and the row label colors in line with the stored settings.
        updateDateSettingsTab();

        // Native ad
        mShownNativeAd = false;
        // The flag is reset just above, so it only becomes true if updateNativeAdLayout actually
        // adds an ad view.
        if(getActivity() != null && NativeAdsManager.getInstance().areNativeAdsAvailable())
            updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());

        return rootView;
    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    /**
     * Hides the slot and clears the flag; the ad views inside stay until the next
     * updateNativeAdLayout call clears the group.
     */
    public void removeNativeAds() {
        if(rootView != null && rootView.findViewById(R.id.nativeAd1) != null)
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
        mShownNativeAd = false;
    }

    public void updateNativeAdLayout(final NativeAd nativeAd) {

        // When the nativeAdDate boolean resource is false, the date tab's slot is left untouched.
        if(!getContext().getResources().getBoolean(R.bool.nativeAdDate))
            return;

        if (getActivity() == null)
            return;

        ViewGroup group = rootView.findViewById(R.id.nativeAd1);
        // Cleared first so that a repeated call replaces the previous ad rather than stacking a
        // second one.
        group.removeAllViews();

        if (nativeAd==null) {
            removeNativeAds();
        } else {

            LayoutInflater inflater = null;
            if (getActivity() != null) {
                inflater = (LayoutInflater)
                        getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if (inflater != null) {
                // Marked as shown once an inflater exists; the steps that follow build the ad and
                // add it to the slot.
                mShownNativeAd = true;

                // Create Native View
                @SuppressLint("InflateParams") View nativeAdRootView = inflater.inflate(R.layout.native_ad_item_small, null);
                // The small ad layout is wrapped in a NativeAdView, the container the ads library
                // binds an ad to.
                NativeAdView nativeAdView = new NativeAdView(getActivity());
                nativeAdView.addView(nativeAdRootView);

                RelativeLayout mediaContainer = nativeAdView.findViewById(R.id.mediaContainer);
                TextView header = nativeAdView.findViewById(R.id.nativeTitle);
                TextView cta = nativeAdView.findViewById(R.id.nativeCTA);
                RelativeLayout adLabelHolder = nativeAdView.findViewById(R.id.nativeAdLabelContainer);

                // Create background drawable
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                if(getResources().getBoolean(R.bool.nativeCtaRadius)) {
                    // A 5 dp radius is applied to all four corners, two values per corner in the
                    // eight-value array, when nativeCtaRadius is true.
                    float cornerRadius = NativeAdsManager.dipToPixels(getContext(), 5.0f);
                    backgroundDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius});
                }
                backgroundDrawable.setColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaBgdColor));
                if(getResources().getBoolean(R.bool.nativeCtaStroke)) {
                    // A 3 dp outline is added only when nativeCtaStroke is true.
                    backgroundDrawable.setStroke(NativeAdsManager.dipToPixels(getContext(), 3.0f), ContextCompat.getColor(getActivity(), R.color.nativeCtaStrokeColor));
                }

                // cta and other colors
                cta.setBackground(backgroundDrawable);
                cta.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaTextColor));
                header.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeTitleColor));
                nativeAdView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nativeBgdColor));

                // Prepare layout
                NativeAdsManager.getInstance().prepareNativeAdView(nativeAd, nativeAdView, null,
                        mediaContainer, header, cta, adLabelHolder, getActivity());

                // Revealed only after the views are ready, which undoes an earlier
                // removeNativeAds.
                rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
                group.addView(nativeAdView);
            }
        }
    }

    /**
     * Refreshes the color, font, format and size previews, then the enabled or disabled look of
     * the rows; each part reads prefs directly.
     */
    void updateDateSettingsTab() {
        updateDateColorPreview();
        updateDateFontPreview();
        updateDateFormatPreview();
        updateDateSizePreview();

        updateToggleDateContainer();
    }

    void updateDateColorPreview() {
        //update date color preview
        int selectedColor = prefs.getInt("SelectedDateColor", getResources().getColor(R.color.default_date_color));
        // The preview's background must be a GradientDrawable; its fill becomes the stored color,
        // or the default_date_color resource when none is stored.
        TextView textView = rootView.findViewById(R.id.selectDateColorPreview);
        GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground();
        gradientDrawable.setColor(selectedColor);
        // Adds a fixed 2-pixel outline around the swatch; a dash width and gap of 0 make it solid.
        gradientDrawable.setStroke(2, 0xffaaaaaa, 0, 0);
    }

    void updateDateFontPreview() {
        //update date font preview
        if (getActivity() != null) {
            // An empty string means no font has been picked, so the preview keeps its layout
            // typeface; otherwise the value is an asset path loaded with createFromAsset.
            String selectedFont = prefs.getString("SelectedDateFont", "");
            if (!selectedFont.equalsIgnoreCase("")) {
                Typeface selectedFontTypeface = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), selectedFont);
                ((TextView) rootView.findViewById(R.id.selectDateFontPreview)).setTypeface(selectedFontTypeface);
            }
        }
    }

    void updateDateFormatPreview() {
        //update date format preview
        if (getActivity() != null) {
            // The stored value indexes the dateFormat string array, with 0 meaning its first
            // pattern; the preview shows today's date in that pattern.
            int selectedDateFormatIndex = prefs.getInt("SelectedDateFormatIndex", 0);
            String selectedFormat = getActivity().getResources().getStringArray(R.array.dateFormat)[selectedDateFormatIndex];
            Date currentDate = new Date(System.currentTimeMillis());
            String selectedDateFormat = (String) DateFormat.format(selectedFormat, currentDate);
            ((TextView) rootView.findViewById(R.id.selectedDateFormatPreview)).setText(selectedDateFormat);
        }
    }

    void updateDateSizePreview() {
        //update date size preview text
        float selectedToTimeWidth = prefs.getFloat("SelectedDateToTimeWidth", 1.f);
        String relativeSizestr = "Large";
        if (selectedToTimeWidth < 1.f)
            relativeSizestr = "Small";
        ((TextView) rootView.findViewById(R.id.selectDateRelativeSizePreview)).setText(relativeSizestr);
    }

    @Override
    public void onClick(View v) {
        // Font, color and format open a dialog only when the date is on and no other dialog is
        // open; size needs only the date to be on, because it changes without a dialog.
        int id = v.getId();

        //route clicks to the matching date setting
        if (id == R.id.toggleDateContainer) {
            toggleDateContainer();
        } else if ((id == R.id.selectDateFont) || (id == R.id.selectDateFontPreview) || (id == R.id.selectDateFontLayout)) {
            if (isDateEnabled && !TimeSettingsFragment.oneDialogActive)
                TimeSettingsFragment.activateFontPickerDialog(this);
        } else if ((id == R.id.selectDateColor) || (id == R.id.selectDateColorPreview) || (id == R.id.selectDateColorLayout)) {
            if (isDateEnabled && !TimeSettingsFragment.oneDialogActive)
                TimeSettingsFragment.activateColorPickerDialog(this);
        } else if ((id == R.id.selectDateRelativeSize) || (id == R.id.selectDateRelativeSizePreview) || (id == R.id.selectDateRelativeSizeLayout)) {
            if (isDateEnabled)
                changeRelativeSize();
        } else if ((id == R.id.selectDateFormat) || (id == R.id.selectedDateFormatPreview) || (id == R.id.selectDateFormatContainer)) {
            if (isDateEnabled && !TimeSettingsFragment.oneDialogActive) {
                activateDateFormatSelectionDialog();
            }
        }
    }

    private void toggleDateContainer() {

        if (getActivity() != null) {
            // The checkbox is looked up in the activity's view tree and flipped, and its new state
            // becomes the enabled flag.
            CheckBox toggleDate = getActivity().findViewById(R.id.toggleDate);
            toggleDate.setChecked(!toggleDate.isChecked());
            isDateEnabled = toggleDate.isChecked();
            // Saved before updateToggleDateContainer is called, because that method reads the
            // preference rather than the field.
            prefs.edit().putBoolean("IsDateEnabled", isDateEnabled).apply();

            updateToggleDateContainer();

            //update widget preview background
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            // Sent after the preference is saved, so listeners that redraw the widget preview see
            // the new state.
            localBroadcastManager.sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }

    public void updateToggleDateContainer() {
        // White row labels mark the date settings as active and dark gray marks them as off; only
        // the labels change, while taps are gated by isDateEnabled.
        if (prefs.getBoolean("IsDateEnabled", true)) {
            ((TextView) rootView.findViewById(R.id.selectDateFont)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectDateColor)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectDateRelativeSize)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectDateFormat)).setTextColor(Color.WHITE);
        } else {
            ((TextView) rootView.findViewById(R.id.selectDateFont)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectDateColor)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectDateRelativeSize)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectDateFormat)).setTextColor(Color.DKGRAY);
        }
    }

    /**
     * function to change relative sizes of time and date
     */
    private void changeRelativeSize() {
        // Flips between two widths: a stored value of 1 or more becomes 2/3 with the label
        // "Small", and anything below 1 becomes 1 with "Large". From the default 1.0, one tap
        // stores 0.667 ("Small") and the next stores 1.0 ("Large").
        float selectedToTimeWidth = prefs.getFloat("SelectedDateToTimeWidth", 1.f);
        String relativeSizestr = "Large";
        float relativeSize = 1.0f;
        if (selectedToTimeWidth >= 1.f) {
            relativeSizestr = "Small";
            relativeSize = 2.f / 3.f;
        }
        prefs.edit().putFloat("SelectedDateToTimeWidth", relativeSize).apply();

        if (getActivity() != null) {
            //update date size (text view)
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            Intent dateSizeIntent = new Intent("ACTION_UPDATE_DATE_SIZE_TEXT");
            // The extra carries the new label for the size text.
            dateSizeIntent.putExtra("EXTRA_UPDATE_DATE_SIZE_TEXT_KEY", relativeSizestr);
            localBroadcastManager.sendBroadcast(dateSizeIntent);

            //update widget preview background
            localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared for every dialog, so after any dismissal the next tap can open a new one.
        TimeSettingsFragment.oneDialogActive = false;
        // The dialog's class name picks the refresh. Names ending in ColorPickerDialog update the
        // color swatch; names ending in AlertDialog, such as the format dialog built below, update
        // the font and format previews.
        String dialogName = dialog.getClass().getName();
        if (dialogName.endsWith("ColorPickerDialog")) {
            //update date color preview
            updateDateColorPreview();
            // Assumes the host is MainActivity. nextInt(100) yields 0 to 99, so a percent of 30
            // matches 30 of 100 draws, a percent of 0 never matches, and 100 or more always
            // matches.
            if(((MainActivity)getActivity()).isInterstitialInitialized()
                    && getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > new Random().nextInt(100)) {
                ((MainActivity) getActivity()).getmInterstitial().show(getActivity());
            }

            //update widget preview background
            if (getActivity() != null) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                localBroadcastManager.sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            }
        } else if (dialogName.endsWith("AlertDialog")) {
            //update date font and format previews
            updateDateFontPreview();
            updateDateFormatPreview();
            // Uses the interstitial_show_percent_back resource, the same chance as the color
            // branch.
            if(((MainActivity)getActivity()).isInterstitialInitialized()
                    && getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > new Random().nextInt(100)) {
                ((MainActivity) getActivity()).getmInterstitial().show(getActivity());
            }
        }
    }


    //------show date format selection dialog----------------
    public void activateDateFormatSelectionDialog() {
        if (getActivity() != null) {
            // Set before building so that onClick opens no second dialog; onDismiss clears it.
            TimeSettingsFragment.oneDialogActive = true;

            LinearLayout dateFormatLinearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_date_format, null);

            //initializing dateFormatArray with all the date formats
            String[] dateFormatArray = getActivity().getResources().getStringArray(R.array.dateFormat);

            //creating an array of current time formatted according to the aforesaid formats
            Date currentDate = new Date(System.currentTimeMillis());
            ArrayList<String> dateLst = new ArrayList<String>();
            // Each row shows the current date in one pattern, so a row's position equals its index
            // in the dateFormat array.
            for (String format : dateFormatArray) {
                dateLst.add((String) DateFormat.format(format, currentDate));
            }

            ArrayAdapter<String> dateArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, dateLst);
            ListView listView = dateFormatLinearLayout.findViewById(R.id.all_date_formats);
            listView.setAdapter(dateArrayAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int selectedDateFormatIndex = prefs.getInt("SelectedDateFormatIndex", 0);
            // Pre-checks the row at the stored index.
            listView.setItemChecked(selectedDateFormatIndex, true);

            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The choice is saved on each tap, before OK is pressed; the previews refresh in
                // onDismiss once the dialog closes.
                prefs.edit().putInt("SelectedDateFormatIndex", position).apply();

                //update widget preview background
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                localBroadcastManager.sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
            });

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setView(dateFormatLinearLayout);
            AlertDialog dialog = alertDialog.create();
            // Routes the dismissal to onDismiss, which clears the dialog flag and refreshes the
            // previews.
            dialog.setOnDismissListener(this);

            dialog.setTitle(R.string.date_format);
            DialogInterface.OnClickListener listener = (dialogInterface, which) -> {

                // OK rolls against interstitial_show_percent_set. The button also closes the
                // dialog, so onDismiss then rolls its own chance with the back percent.
                if (((MainActivity)getActivity()).isInterstitialInitialized()
                        && getActivity().getResources().getInteger(R.integer.interstitial_show_percent_set) > new Random().nextInt(100)) {
                    ((MainActivity) getActivity()).getmInterstitial().show(getActivity());
                }
            };
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), listener);
            // Shown before the window attributes change; the current attributes are then copied so
            // that only gravity, position and height differ.
            dialog.show();

            //place the dialog below the pager tab strip and stretch it to the bottom of the screen
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            if (window != null) {
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
            }
            layoutParams.gravity=  Gravity.TOP;
            int[] location = new int[2];
            PagerTabStrip pagerTabStrip = getActivity().findViewById(R.id.pager_title_strip);
            int height = pagerTabStrip.getHeight();
            pagerTabStrip.getLocationOnScreen(location);
            // With gravity TOP, y counts from the top of the screen. A strip at y 200 that is 60
            // high puts the dialog at 260, and on a 1920-pixel screen its height becomes 1660.
            layoutParams.y = location[1] + height;
            layoutParams.height = WidgetGraphic.getScreenHeight() - layoutParams.y;

            dialog.getWindow().setAttributes(layoutParams);
        }
    }
}
