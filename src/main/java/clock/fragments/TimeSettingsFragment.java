/*
 * Builds and runs the settings tab for how the clock's time text looks: its font, its color and
 * whether it uses 12h or 24h, all kept in the "AppPrefs" shared preferences, plus an optional
 * native ad slot. The font and color picker dialogs are static so the date and weather settings
 * fragments can open them too, and an instanceof check picks the preference key, default and
 * sample text for each caller. When a dialog closes it calls back to the fragment's onDismiss,
 * which refreshes the previews and may show an interstitial. The static fields are shared by every
 * caller: a dialog sets the key names when it opens, and the row clicks and OK buttons read them
 * later. oneDialogActive keeps onClick from opening a second dialog while one is showing.
 */
package clock.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerTabStrip;

import clock.R;
import clock.activities.MainActivity;
import clock.adsHelpers.NativeAdsManager;
import clock.customComponents.ColorPickerDialog;
import clock.graphicFactory.WidgetGraphic;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Random;

public class TimeSettingsFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Set true whenever either picker opens and cleared only in onDismiss. It is static and
     * package-visible, so it is shared by every fragment that opens these dialogs.
     */
    static boolean oneDialogActive = false;
    /**
     * Static and reassigned on every create and every dialog open. The row click listeners and the
     * color OK handler read whatever value it holds when they run.
     */
    private static SharedPreferences prefs;
    private static AssetManager assetManager;
    /**
     * Parallel arrays of font asset paths and their typefaces, filled together by loadFonts and
     * kept for the life of the process.
     */
    private static String[] allFontNames;
    private static Typeface[] allFonts;
    /**
     * Guards loadFonts so the typefaces are built from assets at most once.
     */
    private static boolean fontsLoaded = false;
    /**
     * Set when the font dialog opens and read later by each row's click listener, so it must hold
     * the key of the dialog that is currently showing.
     */
    private static String selectedFontKeyName;
    /**
     * Set when the color dialog opens and read by its OK handler when the choice is saved.
     */
    private static String selectedFontColorKeyName;
    /**
     * True only while an ad view has been bound into the nativeAd1 slot.
     */
    private boolean mShownNativeAd = false;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // prefs is assigned only when an activity exists, and the preview updates below need it.
        if (getActivity() != null) {
            prefs = getActivity().getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);
        }
        rootView = inflater.inflate(R.layout.fragment_time_settings, container, false);
        // The asset manager must be set before updateTimeFontPreview and loadFonts, which both
        // create typefaces from asset paths.
        assetManager = getActivity().getApplicationContext().getAssets();

        rootView.findViewById(R.id.selectTimeFont).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColor).setOnClickListener(this);
        rootView.findViewById(R.id.select24Hour).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeFontPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColorPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selected24Hour).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeFontLayout).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColorLayout).setOnClickListener(this);
        rootView.findViewById(R.id.select24HourContainer).setOnClickListener(this);

        // Runs after inflation because every preview update looks up views in rootView.
        updateTimeSettingsTab();

        // Reset on each new view, since the new layout has no ad bound into it yet.
        mShownNativeAd = false;

        if (getActivity() != null && (NativeAdsManager.getInstance().areNativeAdsAvailable())) {
            updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
        }

        return rootView;
    }

    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    /**
     * Hides the ad container and its divider. The divider is hidden only when the container exists
     * in the layout.
     */
    public void removeNativeAds() {

        if (rootView != null) {
            if (rootView.findViewById(R.id.nativeAd1) != null) {
                rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
                rootView.findViewById(R.id.lineBelowNativeAd).setVisibility(View.GONE);
            }
        }
        mShownNativeAd = false;
    }

    /**
     * Updates the UI on the {@link clock.fragments.TimeSettingsFragment} when an ad is
     * available.
     *
     * @param nativeAd The native ad from the load request.
     */
    public void updateNativeAdLayout(NativeAd nativeAd) {
        // A resource flag can turn ads off for this tab. In that case the method returns before it
        // touches the layout or the shown flag.
        if (!getContext().getResources().getBoolean(R.bool.nativeAdTime)) {
            return;
        }


        if (getActivity() == null)
            return;

        RelativeLayout nativeAdLayout = ((RelativeLayout)rootView.findViewById(R.id.nativeAd1));
        // Clears any ad that was shown before, so the slot never holds two ads, whether a new ad
        // follows or the slot is hidden.
        nativeAdLayout.removeAllViews();

        // A null ad hides the slot and resets the shown flag.
        if (nativeAd == null) {
            removeNativeAds();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        // Marked as shown before binding, because every later step in this method runs without an
        // early return.
        mShownNativeAd = true;

        // Inflate the ad layout and wrap it in a NativeAdView.
        View adView = inflater.inflate(R.layout.native_ad_item_small, null);

        NativeAdView nativeAdView = new NativeAdView(getActivity());
        nativeAdView.addView(adView);

        RelativeLayout mediaContainer = nativeAdView.findViewById(R.id.mediaContainer);
        TextView adHeadline = nativeAdView.findViewById(R.id.nativeTitle);
        TextView cta = nativeAdView.findViewById(R.id.nativeCTA);
        RelativeLayout labelContainer = nativeAdView.findViewById(R.id.nativeAdLabelContainer);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        // setCornerRadii takes eight values, an x and a y radius for each of the four corners.
        // Repeating one value gives all four corners the same 5dp rounding.
        if (getResources().getBoolean(R.bool.nativeCtaRadius)) {
            int radius = NativeAdsManager.dipToPixels(getContext(), 5f);
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        }

        drawable.setColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaBgdColor));

        // The optional border is 3dp wide and uses its own color resource.
        if (getResources().getBoolean(R.bool.nativeCtaStroke)) {
            drawable.setStroke(NativeAdsManager.dipToPixels(getContext(), 3f), ContextCompat.getColor(getActivity(), R.color.nativeCtaStrokeColor));
        }

        cta.setBackground(drawable);

        cta.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaTextColor));
        adHeadline.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeTitleColor));
        nativeAdView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nativeBgdColor));

        // Hands the headline, call-to-action, media and label views to the ads manager so it can
        // fill and register them with the ad.
        NativeAdsManager.getInstance().prepareNativeAdView(nativeAd, nativeAdView, null, mediaContainer, adHeadline, cta, labelContainer, getActivity());

        // The container is made visible and the bound ad view is added only after all styling is
        // done.
        rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);
        ((RelativeLayout)rootView.findViewById(R.id.nativeAd1)).addView(nativeAdView);
    }

    /**
     * Refreshes all three previews from the stored preferences. update24Hour(false) only shows the
     * current format and does not change it.
     */
    void updateTimeSettingsTab() {

        updateTimeColorPreview();//Update color preview;
        updateTimeFontPreview();//Update font preview;
        update24Hour(false);//Update time format info
    }

    void updateTimeColorPreview() {
        // Falls back to the default time color resource when no color has been saved yet.
        int selectedColor = prefs.getInt("SelectedTimeColor", getResources().getColor(R.color.default_time_color));
        // The preview's background is cast to GradientDrawable, so the layout must give it a shape
        // drawable. A dash width and gap of 0 draw a solid 2px gray border.
        GradientDrawable drawable = (GradientDrawable) ((TextView) rootView.findViewById(R.id.selectTimeColorPreview)).getBackground();
        drawable.setColor(selectedColor);
        drawable.setStroke(2, 0xFFAAAAAA, 0, 0);
    }

    void updateTimeFontPreview() {
        // The stored value is an asset path. An empty string means no font was chosen, and the
        // preview keeps its layout typeface.
        String font = prefs.getString("SelectedTimeFont", "");
        if (!font.equalsIgnoreCase(""))
            ((TextView) rootView.findViewById(R.id.selectTimeFontPreview)).setTypeface(Typeface.createFromAsset(assetManager, font));
    }

    /**
     * With change set, the stored flag is flipped and saved. The default is true, so the first
     * toggle stores false and the label shows "12h".
     */
    void update24Hour(boolean change) {
        boolean is24 = prefs.getBoolean("Is24Hour", true);
        if (change) {
            is24 = !is24;
            prefs.edit().putBoolean("Is24Hour", is24).apply();

            // Tells listeners in this app to redraw the widget preview with the new format.
            if (getActivity() != null) {
                Intent timeIntent = new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(timeIntent);
            }
        }

        ((TextView) rootView.findViewById(R.id.selected24Hour)).setText(is24 ? "24h" : "12h");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each setting answers clicks on three views (its label, its preview and its container),
        // so a tap anywhere on the row works.
        if (id == R.id.selectTimeFont || id == R.id.selectTimeFontPreview || id == R.id.selectTimeFontLayout) {
            //Font selection
            if (!oneDialogActive) {
                activateFontPickerDialog(this);
            }
        } else if (id == R.id.selectTimeColor || id == R.id.selectTimeColorPreview || id == R.id.selectTimeColorLayout) {
            //Color selection
            if (!oneDialogActive) {
                activateColorPickerDialog(this);
            }
        } else if (id == R.id.select24Hour || id == R.id.selected24Hour || id == R.id.select24HourContainer) {
            //24h selecttion
            update24Hour(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared first so that a new dialog can be opened even if a later step here fails.
        oneDialogActive = false;
        // Tells the two dialogs apart by their runtime class name. The font picker is a plain
        // android.app.AlertDialog, and the color picker's class name ends in ColorPickerDialog.
        String dialogClassName = dialog.getClass().getName();

        if (dialogClassName.endsWith("ColorPickerDialog")) {
            //color picker dialog dismissed, main actions and negative button clicked as well

            if (((MainActivity) getActivity()).isInterstitialInitialized()) {
                // nextInt(100) yields 0..99, so a value of 30 shows the interstitial on 30 of 100
                // rolls (0 through 29), 0 never shows it, and 100 or more always shows it.
                if (getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > (new Random()).nextInt(100)) {
                    ((MainActivity) getActivity()).getmInterstitial().show(getActivity());
                }
            }

            // The OK handler has already saved the new color when the dialog dismisses, so the
            // preview reads the new value.
            updateTimeColorPreview();//Update color preview;

            if (getActivity() != null) {
                Intent timeIntent = new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(timeIntent);
            }

        } else if (dialogClassName.endsWith("AlertDialog")) {
            //font picker dialog dismissed, main actions and negative button clicked as well

            if (((MainActivity) getActivity()).isInterstitialInitialized()) {
                // Buttons also dismiss the dialog, so an OK click rolls once with the "set"
                // percent in its handler and again with the "back" percent here.
                if (getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > (new Random()).nextInt(100)) {
                    ((MainActivity) getActivity()).getmInterstitial().show(getActivity());
                }
            }

            // Font choices are saved as soon as a row is tapped, so only the preview has to be
            // refreshed here.
            updateTimeFontPreview();//Update font preview;
        }
    }

    /**
     * Reads the font asset paths from the designFont array and builds one Typeface for each.
     * assetManager must already be set, which activateFontPickerDialog ensures before it calls
     * this.
     */
    public static void loadFonts(Fragment fragment) {
        allFontNames = fragment.getResources().getStringArray(R.array.designFont);
        allFonts = new Typeface[allFontNames.length];

        for (int i = 0; i < allFontNames.length; i++) {
            allFonts[i] = Typeface.createFromAsset(assetManager, allFontNames[i]);
        }

        fontsLoaded = true;
    }

    public static void activateFontPickerDialog(Fragment fragment) {
        if (fragment.getActivity() == null)
            return;

        // Set before the dialog is built so that taps during setup cannot open a second one.
        oneDialogActive = true;

        // Needed when this is called from another fragment before this one has created its view.
        if (assetManager == null) {
            assetManager = fragment.getActivity().getApplicationContext().getAssets();
        }

        if (fontsLoaded == false) {
            loadFonts(fragment);
        }

        // Points the shared prefs at the calling fragment's activity before any row reads or
        // writes the stored font.
        prefs = fragment.getActivity().getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);

        Paint p = new Paint();
        int fontColor = 0xFFEEEEEE;

        // set some standard paint values
        p.setAntiAlias(true);
        p.setSubpixelText(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(fontColor);
        p.setTextAlign(Paint.Align.CENTER);

        final int textSizeFont = (int) (35 * WidgetGraphic.getScale() + 0.5f);
        p.setTextSize(textSizeFont);

        String timeText = "12:34";

        // Starts with the time key and sample text. Callers that are not date or weather fragments
        // keep these defaults.
        selectedFontKeyName = "SelectedTimeFont";
        if (fragment instanceof TimeSettingsFragment) {
            selectedFontKeyName = "SelectedTimeFont";
            timeText = "12:34";
        } else if (fragment instanceof DateSettingsFragment) {
            selectedFontKeyName = "SelectedDateFont";
            timeText = "25.12.2015.";
        } else if (fragment instanceof WeatherSettingsFragment) {
            selectedFontKeyName = "SelectedWeatherFont";
            timeText = "25\u00B0C";
        }
        LayoutInflater factory = fragment.getActivity().getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.layout_font_selection, null);
        LinearLayout rl = new LinearLayout(fragment.getActivity());
        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rl.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < allFontNames.length; i++) {
            boolean checked = false;
            // The radio button is checked for the font whose path matches the stored value,
            // ignoring case.
            if (prefs.getString(selectedFontKeyName, "").equalsIgnoreCase(allFontNames[i]))
                checked = true;
            RelativeLayout row = CreateRow(timeText, allFonts[i], allFontNames[i], fragment.getActivity(), checked);
            // Rows for fonts this fragment does not support are built but left out. A divider is
            // still added for every font.
            if (isSupportedTypefaceForFragment(fragment, allFontNames[i])) {
                rl.addView(row);
            }

            View linovi = new View(fragment.getActivity());
            linovi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            linovi.setBackgroundColor(0x90909090);
            rl.addView(linovi);
        }


        ((ScrollView) textEntryView).addView(rl);
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(fragment.getActivity());

        alert.setView(textEntryView);

        AlertDialog alertFontSelectDialog = alert.create();
        // Only these three fragment types get a dismiss listener. For any other type, onDismiss
        // will not run.
        if (fragment instanceof TimeSettingsFragment) {
            alertFontSelectDialog.setOnDismissListener((TimeSettingsFragment) fragment);
        } else if (fragment instanceof DateSettingsFragment) {
            alertFontSelectDialog.setOnDismissListener((DateSettingsFragment) fragment);
        } else if (fragment instanceof WeatherSettingsFragment) {
            alertFontSelectDialog.setOnDismissListener((WeatherSettingsFragment) fragment);
        }

        alertFontSelectDialog.setTitle(R.string.menu_select_font);

        // The choice is already saved by the row clicks, so OK only rolls for an interstitial
        // before the dialog closes.
        alertFontSelectDialog.setButton(AlertDialog.BUTTON_POSITIVE, (fragment.getActivity().getString(android.R.string.ok)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (((MainActivity) fragment.getActivity()).isInterstitialInitialized()) {
                    if (fragment.getActivity().getResources().getInteger(R.integer.interstitial_show_percent_set) > (new Random()).nextInt(100)) {
                        ((MainActivity) fragment.getActivity()).getmInterstitial().show(fragment.getActivity());
                    }
                }
            }
        });//self closing

        if (alertFontSelectDialog.getWindow() != null) {
            // The background is not dimmed, so the widget preview behind the dialog stays visible
            // while fonts are tried.
            alertFontSelectDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Shown first, then the live window attributes are copied and changed.
        alertFontSelectDialog.show();

        //move to top
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(alertFontSelectDialog.getWindow().getAttributes());// get the attributes of current dialog

        wmlp.gravity = Gravity.TOP;

        int[] location = new int[2];
        PagerTabStrip pts = fragment.getActivity().findViewById(R.id.pager_title_strip);
        int height = pts.getHeight();
        pts.getLocationOnScreen(location);
        // Places the dialog's top just below the middle of the pager tab strip. Example: strip top
        // at 200px, height 96 and scale 2 give 96/2 = 48, then 48/2.0 = 24, so y = 224; a screen
        // height of 1920 then gives a height of 1696.
        wmlp.y = location[1] + (int) (height / 2 / WidgetGraphic.getScale());
        wmlp.height = WidgetGraphic.getScreenHeight() - wmlp.y;

        alertFontSelectDialog.getWindow().setAttributes(wmlp);// set the dialog with new parameters
    }

    /**
     * Returns false for fonts that are excluded for a given fragment, matched by substring on the
     * asset path. Any other fragment and font pair is allowed.
     */
    private static boolean isSupportedTypefaceForFragment(Fragment fragment, String fontName) {
        if ((fragment instanceof WeatherSettingsFragment) && (fontName.contains("QuartzMS") || fontName.contains("BrushScriptStd"))) {
            return false;
        } else if ((fragment instanceof DateSettingsFragment) && fontName.contains("QuartzMS")) {
            return false;
        } else if ((fragment instanceof TimeSettingsFragment) && fontName.contains("MotorwerkOblique")) {
            return false;
        }

        return true;
    }

    public static void activateColorPickerDialog(Fragment fragment) {

        if (fragment.getActivity() == null)
            return;

        // Shares the same single-dialog flag as the font picker.
        oneDialogActive = true;

        prefs = fragment.getActivity().getSharedPreferences("AppPrefs", Activity.MODE_PRIVATE);

        // Time key and default color are the starting point. Date and weather callers swap in
        // their own key and default resource.
        selectedFontColorKeyName = "SelectedTimeColor";
        int defaultColor = fragment.getActivity().getResources().getColor(R.color.default_time_color);

        if (fragment instanceof TimeSettingsFragment) {
            selectedFontColorKeyName = "SelectedTimeColor";
            defaultColor = fragment.getActivity().getResources().getColor(R.color.default_time_color);
        } else if (fragment instanceof DateSettingsFragment) {
            selectedFontColorKeyName = "SelectedDateColor";
            defaultColor = fragment.getActivity().getResources().getColor(R.color.default_date_color);
        } else if (fragment instanceof WeatherSettingsFragment) {
            selectedFontColorKeyName = "SelectedWeatherColor";
            defaultColor = fragment.getActivity().getResources().getColor(R.color.default_weather_color);
        }

        // The dialog opens on the stored color, or on the caller's default if none is stored.
        int selectedColor = prefs.getInt(selectedFontColorKeyName, defaultColor);
        final ColorPickerDialog dialog = new ColorPickerDialog(fragment.getActivity(), selectedColor);
        // The alpha slider is shown, so the saved int can include transparency.
        dialog.setAlphaSliderVisible(true);
        dialog.setTitle(fragment.getString(R.string.dialog_title_color_picker));

        if (fragment instanceof TimeSettingsFragment) {
            dialog.setOnDismissListener((TimeSettingsFragment) fragment);
        } else if (fragment instanceof DateSettingsFragment) {
            dialog.setOnDismissListener((DateSettingsFragment) fragment);
        } else if (fragment instanceof WeatherSettingsFragment) {
            dialog.setOnDismissListener((WeatherSettingsFragment) fragment);
        }

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, fragment.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dd, int which) {
                if (((MainActivity) fragment.getActivity()).isInterstitialInitialized()) {
                    if (fragment.getActivity().getResources().getInteger(R.integer.interstitial_show_percent_set) > (new Random()).nextInt(100)) {
                        ((MainActivity) fragment.getActivity()).getmInterstitial().show(fragment.getActivity());
                    }
                }
                // The color is saved only on OK. Cancel or any other dismissal leaves the stored
                // color as it was.
                prefs.edit().putInt(selectedFontColorKeyName, dialog.getColor()).apply();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, fragment.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (((MainActivity) fragment.getActivity()).isInterstitialInitialized()) {
                    // Cancel rolls with the "back" percent, and the dismiss that follows rolls
                    // again.
                    if (fragment.getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > (new Random()).nextInt(100)) {
                        ((MainActivity) fragment.getActivity()).getmInterstitial().show(fragment.getActivity());
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds one picker row: the sample text drawn in the font on the left and a status radio
     * button on the right. Tapping the row saves the font under the key of the dialog that is
     * currently showing.
     */
    public static RelativeLayout CreateRow(String timeText, Typeface font, final String fontName, final Activity activity, boolean checked) {
        RelativeLayout row = new RelativeLayout(activity);
        TextView txv = new TextView(activity);

        txv.setTypeface(font);
        txv.setTextSize(20);
        txv.setPadding(30, 10, 10, 10);
        txv.setText(timeText);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        txv.setLayoutParams(lp);
        row.addView(txv);

        RadioButton selectedFontButton = new RadioButton(activity);
        // Not clickable, so taps pass to the row and the row's listener alone controls the checked
        // state.
        selectedFontButton.setClickable(false);
        selectedFontButton.setChecked(checked);
        selectedFontButton.setPadding(20, 50, 20, 0);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        selectedFontButton.setLayoutParams(lp);
        row.addView(selectedFontButton);

        row.setOnClickListener(new View.OnClickListener() {
            // The listener keeps these loop variables as fields, and each row has its own listener
            // instance.
            ViewGroup parent;
            RelativeLayout rl;
            View current;

            public void onClick(View v) {
                // Re-tapping the selected font writes nothing and sends no broadcast.
                if (fontName.equalsIgnoreCase(prefs.getString(selectedFontKeyName, ""))) {
                    //Do nothing if already selected.

                } else {
                    prefs.edit().putString(selectedFontKeyName, fontName).apply();
                    parent = (ViewGroup) v.getParent();
                    int rows = parent.getChildCount();

                    // Walks the sibling rows in the dialog column, checking only the tapped row's
                    // radio and unchecking the rest. Divider views are plain Views and are skipped
                    // by the RelativeLayout check.
                    for (int i = 0; i < rows; i++) {
                        current = parent.getChildAt(i);
                        if (current instanceof RelativeLayout) {
                            rl = (RelativeLayout) current;
                            if (current == v) {
                                for (int j = 0; j < rl.getChildCount(); j++) {
                                    if (rl.getChildAt(j) instanceof RadioButton) {
                                        ((RadioButton) rl.getChildAt(j)).setChecked(true);
                                    }
                                }
                            } else {
                                for (int j = 0; j < rl.getChildCount(); j++) {
                                    if (rl.getChildAt(j) instanceof RadioButton) {
                                        ((RadioButton) rl.getChildAt(j)).setChecked(false);
                                    }
                                }
                            }
                        }
                    }
                    // The widget preview is asked to redraw with the new font while the dialog is
                    // still open.
                    Intent timeIntent = new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(timeIntent);
                }
            }
        });

        return row;
    }
}
