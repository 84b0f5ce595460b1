/*
 * Runs the weather settings screen: a weather on/off toggle plus rows that open dialogs for
 * location, temperature scale, refresh interval, font and color, each writing its choice to the
 * "AppPrefs" shared preferences. Each dialog opened here sets TimeSettingsFragment.oneDialogActive
 * so a second one cannot open, and onDismiss clears it, refreshes the row labels, may show an
 * interstitial and broadcasts a widget preview update. Location search runs through preferences:
 * typing three or more characters starts a WeatherAsyncTaskHelper search, saveResultsToPrefs
 * caches the answer, and updateLocationList retries every 500 ms until it can read it. Picking a
 * location moves it to the front of a saved list and starts a weather load.
 */
package clock.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import clock.Constants;
import clock.R;
import clock.activities.MainActivity;
import clock.adsHelpers.NativeAdsManager;
import clock.graphicFactory.WidgetGraphic;
import clock.models.LocationSearchResults;
import clock.weatherSupportHelpers.WeatherAsyncTaskHelper;
import clock.weatherSupportHelpers.WeatherHttpClient;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Random;

public class WeatherSettingsFragment extends Fragment implements DialogInterface.OnDismissListener {

    public static final String LOG_TAG = "WeatherSettingsSectFrag";

    /**
     * Static, so the value read in onCreateView is shared by every instance; each settings row's
     * click listener checks it and does nothing while weather is off.
     */
    private static boolean isWeatherEnabled = true;

    /**
     * Set in onCreateView; the label and ad helpers look up their views through it, so they need
     * onCreateView to have run first.
     */
    private View rootView;

    /**
     * True only while a native ad view has been placed in the ad slot; reset in onCreateView and
     * removeNativeAds.
     */
    private boolean mShownNativeAd = false;

    /**
     * Both views belong to the location dialog and are set only in activateLocationDialog, so
     * updateLocationList and loadTemperatureData need that dialog to have been opened first.
     */
    private LinearLayout locationListContainer;
    private EditText locationEditText;

    private TextView selectedLocation;

    private AlertDialog locationSelectionDialog;
    private AlertDialog temperatureFormatSelectionDialog;
    private AlertDialog updateIntervalSelectionDialog;

    /**
     * Created in onCreateView on the thread that builds the view; carries the delayed list
     * retries, which onDismiss and onDestroyView cancel.
     */
    private Handler handler;

    /**
     * Static so the static saveResultsToPrefs and loadResultsFromPrefs can use it; onCreateView
     * sets it, and saveResultsToPrefs sets it itself if it is still null.
     */
    private static SharedPreferences prefs;

    private ProgressBar locationSearchProgressBar;

    //--------------------------------------------------------------------------
    public void updateLocationList()
    {
        // Rebuilds the list from the field's current text; this is the overload the 500 ms retry
        // posts, so each retry sees what the user has typed since.
        Editable text = locationEditText.getText();
        if ( text != null ) updateLocationList(text.toString());
    }

    //--------------------------------------------------------------------------
    private void updateLocationList(String locationSearchString) {

        // Every rebuild, retries included, puts the stored operation back to selected-location
        // weather, replacing the search operation that afterTextChanged writes before starting a
        // search.
        prefs.edit().putInt("WeatherOperation", Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER).apply();

        // The list is always rebuilt from scratch, so stale rows, the progress bar or a "No
        // network" row never remain alongside new ones.
        locationListContainer.removeAllViews();

        // Empty text shows the saved locations in the order of "MyLocationsIdsList", most recently
        // picked first.
        if (locationSearchString.length() == 0) {

            String currentLocationIdsList = prefs.getString("MyLocationsIdsList", "");

            // Splitting "" yields one empty entry, so an empty list leaves the container empty
            // through the skip below.
            String[] currentLocationIdsStringArray = currentLocationIdsList.split(",");
            for (String currentLocationId: currentLocationIdsStringArray)
            {
                TextView textView = new TextView(getActivity());
                textView.setTextSize(25);
                textView.setPadding(10, 10, 10, 10);

                if (currentLocationId == null || currentLocationId.isEmpty())
                    continue;

                // The tag holds the Integer ID that the click listener casts back; names come from
                // the separate "MyLocation" + ID keys written by addLocationToMyLocations.
                int id = Integer.parseInt(currentLocationId);
                textView.setText( prefs.getString( "MyLocation" + id, "" ));
                textView.setTag(id);

                textView.setOnClickListener(view -> {
                    // nextInt(100) gives 0 to 99, so a percent of 30 shows the interstitial for 30
                    // of 100 outcomes. A value of 0 never shows it, and 100 or more always does.
                    if ( ((MainActivity)getActivity()).isInterstitialInitialized() &&
                         getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > new Random().nextInt(100) ) {
                        ((MainActivity)getActivity()).getmInterstitial().show(getActivity());
                    }
                    // Picking a row sets the label, moves the ID to the front of the saved list,
                    // starts the weather load and closes the dialog; the dismissal then reaches
                    // onDismiss, which rolls its own interstitial chance.
                    TextView clickedTextView = (TextView)view;
                    selectedLocation.setText(clickedTextView.getText());
                    addLocationToMyLocations((Integer)clickedTextView.getTag(), clickedTextView.getText().toString());
                    loadTemperatureData((Integer)clickedTextView.getTag(), clickedTextView.getText().toString());
                    locationSelectionDialog.dismiss();
                });

                locationListContainer.addView(textView);
            }
            return;
        }

        // One or two characters show an empty list: no search is started for them and nothing is
        // cached under them.
        if (locationSearchString.length() < 3) {
            return;
        }

        LocationSearchResults locationSearchResults = loadResultsFromPrefs(locationSearchString);

        // A null first slot means no results are cached for this search string: it is unknown to
        // loadResultsFromPrefs, or the server found none.
        if (locationSearchResults == null || locationSearchResults.searchResults.length == 0 || locationSearchResults.searchResults[0] == null) {
            // The server check tells "Weather unavailable" apart from "No results" for the message
            // row.
            boolean isServerAvailable = new WeatherHttpClient().isServerAvailable();
            String msg = "--- No results ---";
            if (isServerAvailable == false) msg = "- Weather unavailable -";
            TextView textView = new TextView(getActivity());
            textView.setTextSize(25);
            textView.setPadding(10, 10, 10, 10);
            textView.setText(msg);
            locationListContainer.addView(textView);
            // A key that is present but holds no IDs is an answered search that found nothing, so
            // the retry is only posted while the key is missing.
            if (isServerAvailable && !prefs.contains("SEARCH_STRING_" + locationSearchString)) {
                // While the server is reachable, the list is rebuilt every 500 ms from the cache
                // until the search is answered; closing the dialog or the view ends the retries.
                // It calls the no-argument overload so each retry reads the current text of the
                // field, not this call's argument.
                handler.postDelayed(this::updateLocationList, 500);
            }
            return;
        }

        // The cached order is kept; each row's tag is the location ID.
        for (int i = 0; i < locationSearchResults.searchResults.length; ++i) {
            LocationSearchResults.LocationInfo locationInfo = locationSearchResults.searchResults[i];
            TextView textView = new TextView(getActivity());
            textView.setTextSize(25);
            textView.setPadding(10, 10, 10, 10);
            textView.setText(locationInfo.getName());
            textView.setTag(locationInfo.getId());
            textView.setOnClickListener(view -> {
                // Search result picks use the interstitial_show_percent_set chance, while
                // saved-location picks use interstitial_show_percent_back.
                if ( ((MainActivity)getActivity()).isInterstitialInitialized() &&
                     getActivity().getResources().getInteger(R.integer.interstitial_show_percent_set) > new Random().nextInt(100) ) {
                    ((MainActivity)getActivity()).getmInterstitial().show(getActivity());
                }
                TextView clickedTextView = (TextView)view;
                selectedLocation.setText(clickedTextView.getText());
                addLocationToMyLocations((Integer)clickedTextView.getTag(), clickedTextView.getText().toString());
                loadTemperatureData((Integer)clickedTextView.getTag(), clickedTextView.getText().toString());
                locationSelectionDialog.dismiss();
            });
            locationListContainer.addView(textView);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        this.rootView = inflater.inflate(R.layout.fragment_weather_settings, container, false);

        if (getActivity() != null) {
            // The same preferences file is used by every static and instance method here; if there
            // is no activity, prefs keeps whatever a previous call stored.
            prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        }

        handler = new Handler();

        // Read before any row listener is set so the first clicks see the stored state; the
        // default of true means weather counts as on until the user turns it off.
        isWeatherEnabled = prefs.getBoolean("IsWeatherEnabled", true);

        CheckBox toggleWeatherCheckbox = rootView.findViewById(R.id.toggleWeather);
        toggleWeatherCheckbox.setChecked(isWeatherEnabled);
        // The whole row toggles the box; the new state is saved, the other rows are recolored by
        // updateToggleWeatherContainer, and the widget preview is told to redraw.
        rootView.findViewById(R.id.toggleWeatherContainer).setOnClickListener(view -> {
            CheckBox toggleWeather = getActivity().findViewById(R.id.toggleWeather);
            toggleWeather.setChecked(!toggleWeather.isChecked());
            isWeatherEnabled = toggleWeather.isChecked();
            prefs.edit().putBoolean("IsWeatherEnabled", isWeatherEnabled).apply();
            updateToggleWeatherContainer();
            if (getActivity() != null)
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        });

        this.rootView.findViewById(R.id.selectTemperatureFormatContainer).setOnClickListener(view -> {
            // Guard shared by every dialog row: nothing opens while weather is off or another
            // dialog from either settings screen is showing.
            if (isWeatherEnabled == false || TimeSettingsFragment.oneDialogActive) return;
            activateTemperatureFormatDialog();
        });

        updateSelectedTemperatureFormatTextView();

        this.rootView.findViewById(R.id.selectUpdateIntervalContainer).setOnClickListener(view -> {
            if (isWeatherEnabled == false || TimeSettingsFragment.oneDialogActive) return;
            activateUpdateIntervalDialog();
        });

        updateSelectedUpdateIntervalTextView();

        this.rootView.findViewById(R.id.selectLocationContainer).setOnClickListener(view -> {
            if (isWeatherEnabled == false || TimeSettingsFragment.oneDialogActive) return;
            activateLocationDialog();
        });

        this.rootView.findViewById(R.id.selectWeatherFontLayout).setOnClickListener(view -> {
            if (WeatherSettingsFragment.isWeatherEnabled == false || TimeSettingsFragment.oneDialogActive) return;
            // The font and color pickers are built by TimeSettingsFragment and receive this
            // fragment; onDismiss recognizes the color picker by its class name.
            TimeSettingsFragment.activateFontPickerDialog(this);
        });

        updateSelectedWeatherFontTextView();

        this.rootView.findViewById(R.id.selectWeatherColorLayout).setOnClickListener(view -> {
            if (WeatherSettingsFragment.isWeatherEnabled == false || TimeSettingsFragment.oneDialogActive) return;
            TimeSettingsFragment.activateColorPickerDialog(this);
        });

        updateSelectedWeatherColorTextView();

        selectedLocation = rootView.findViewById(R.id.selectedLocation);
        // Limited to half the screen width so a long location name cannot push the rest of the row
        // aside.
        selectedLocation.setMaxWidth(WidgetGraphic.getScreenWidth() / 2);
        // Shows "-" until a location has been picked and stored under "LocationName".
        selectedLocation.setText(prefs.getString("LocationName", "-"));

        updateToggleWeatherContainer();

        // Reset before filling so the flag reflects only the ad placed into this new view.
        mShownNativeAd = false;

        if ( getActivity() != null &&
             NativeAdsManager.getInstance().areNativeAdsAvailable() ) {
            updateNativeAdLayout(NativeAdsManager.getInstance().getRandomNativeAd());
        }

        return this.rootView;
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDestroyView() {
        // Drops pending list retries so none runs against a destroyed view or dialog.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    //--------------------------------------------------------------------------
    public boolean isShownNativeAd() {
        return mShownNativeAd;
    }

    //--------------------------------------------------------------------------
    public void removeNativeAds() {
        // Hides the ad slot instead of removing it, so updateNativeAdLayout can show it again.
        if ( rootView != null && rootView.findViewById(R.id.nativeAd1) != null )
            rootView.findViewById(R.id.nativeAd1).setVisibility(View.GONE);
        mShownNativeAd = false;
    }

    //--------------------------------------------------------------------------
    public void updateNativeAdLayout(final NativeAd nativeAd) {

        // The resource flag can turn weather-screen ads off entirely; the method then leaves the
        // slot and the flag as they are.
        if ( getContext().getResources().getBoolean(R.bool.nativeAdWeather) == false ||
             getActivity() == null) {
            return;
        }

        ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).removeAllViews();

        // A null ad hides the slot and clears the flag after the old ad views have been removed.
        if (nativeAd == null) {
            removeNativeAds();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ( inflater == null ) return;

        // Set only once the ad will really be laid out, so an early return leaves it false.
        mShownNativeAd = true;

        View adView = inflater.inflate(R.layout.native_ad_item_small, null);
        // The inflated item layout is wrapped in a NativeAdView, whose child views are then bound
        // to the ad by prepareNativeAdView.
        NativeAdView nativeAdView = new NativeAdView(getActivity());
        nativeAdView.addView(adView);

        RelativeLayout adMediaContainer = nativeAdView.findViewById(R.id.mediaContainer);
        TextView adTitleTextView = nativeAdView.findViewById(R.id.nativeTitle);
        TextView adCTATextView = nativeAdView.findViewById(R.id.nativeCTA);
        RelativeLayout adAdLabelContainer = nativeAdView.findViewById(R.id.nativeAdLabelContainer);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);

        if ( getResources().getBoolean(R.bool.nativeCtaRadius) ) {
            float dp = NativeAdsManager.dipToPixels(getContext(), 5);
            // Eight values because GradientDrawable takes an x and y radius for each of the four
            // corners, top-left first; all are 5 dp here.
            shape.setCornerRadii(new float[]{dp, dp, dp, dp, dp, dp, dp, dp});
        }
        shape.setColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaBgdColor));

        if ( getResources().getBoolean(R.bool.nativeCtaStroke) ) {
            // A 3 dp border in the stroke color, only when the resource flag asks for it.
            shape.setStroke(NativeAdsManager.dipToPixels(getContext(), 3), ContextCompat.getColor(getActivity(), R.color.nativeCtaStrokeColor));
        }

        adCTATextView.setBackground(shape);
        adCTATextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeCtaTextColor));

        adTitleTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nativeTitleColor));

        nativeAdView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.nativeBgdColor));

        NativeAdsManager.getInstance().
                prepareNativeAdView( nativeAd, nativeAdView, null,
                        adMediaContainer, adTitleTextView, adCTATextView, adAdLabelContainer, getActivity());

        // Made visible before the ad view is added, undoing any earlier hiding by removeNativeAds.
        rootView.findViewById(R.id.nativeAd1).setVisibility(View.VISIBLE);

        ((RelativeLayout) rootView.findViewById(R.id.nativeAd1)).addView(nativeAdView);
    }

    //--------------------------------------------------------------------------
    private void updateToggleWeatherContainer() {
        // Reads the stored flag rather than the static field, so the colors match what was last
        // saved: white rows when enabled, dark gray when disabled.
        if (prefs.getBoolean("IsWeatherEnabled", true)) {
            ((TextView) rootView.findViewById(R.id.selectLocation)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectUpdateInterval)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectWeatherFont)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectWeatherColor)).setTextColor(Color.WHITE);
            ((TextView) rootView.findViewById(R.id.selectTemperatureFormat)).setTextColor(Color.WHITE);
        } else {
            ((TextView) rootView.findViewById(R.id.selectLocation)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectUpdateInterval)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectWeatherFont)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectWeatherColor)).setTextColor(Color.DKGRAY);
            ((TextView) rootView.findViewById(R.id.selectTemperatureFormat)).setTextColor(Color.DKGRAY);
        }
    }

    //--------------------------------------------------------------------------
    // Moves the location ID to the front of the comma separated My locations list.
    // If location ID is already in the list it first removes it from the old position.
    // The location name is stored separately under "MyLocation" + ID.
    private void addLocationToMyLocations(int locationID, String locationName) {
        // Holds location IDs as decimal text joined by commas, such as "7,5,9".
        final String locationKey = "MyLocationsIdsList";
        String currentLocationIdsList = prefs.getString(locationKey, "");
        String locationIdStringToBeAdded = Integer.toString(locationID);
        // Match whole IDs only, so that e.g. 7 is not found inside 17
        int locationIndexInList = ("," + currentLocationIdsList + ",").indexOf("," + locationIdStringToBeAdded + ",");
        StringBuilder newLocationIdsList = new StringBuilder("");
        newLocationIdsList.append(locationID);

        SharedPreferences.Editor editor = prefs.edit() ;
        // New ID: it goes in front of the old list, so adding 7 to "5,9" gives "7,5,9", and its
        // name is stored under "MyLocation7".
        if (locationIndexInList < 0) {
            if (currentLocationIdsList.length() > 0) {
                newLocationIdsList.append(",");
                newLocationIdsList.append(currentLocationIdsList);
            }
            editor.putString("MyLocation" + locationIdStringToBeAdded, locationName);
        }
        else {
            // Known ID: the text before and after its old position follows the new front entry,
            // and the stored name is kept unchanged; the saved-list display skips any empty
            // entries the joined text holds.
            newLocationIdsList.append(",");
            newLocationIdsList.append(currentLocationIdsList.substring(0, locationIndexInList));
            newLocationIdsList.append(currentLocationIdsList.substring(locationIndexInList + locationIdStringToBeAdded.length()));
        }

        editor.putString(locationKey, newLocationIdsList.toString());
        // apply writes asynchronously, but in-memory reads of prefs already see the new list.
        editor.apply();
    }

    //--------------------------------------------------------------------------
    private void loadTemperatureData(int locationID, String locationName) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
        }

        // The flag, the new location and the operation are all set before the helper is built, so
        // it starts from the location just picked.
        WeatherAsyncTaskHelper.shouldClearWeatherInfo = true;
        prefs.edit().putInt("LocationID", locationID).
                     putString("LocationName", locationName).
                     putInt("WeatherOperation", Constants.WEATHER_OPERATION_SELECTED_LOCATION_WEATHER).
                     apply();
        // The host activity must implement WeatherAsyncTaskHelper.RefreshInterface or this cast
        // throws; building the helper is the whole call, nothing else is done with the instance.
        new WeatherAsyncTaskHelper(getActivity(), (WeatherAsyncTaskHelper.RefreshInterface) getActivity());
    }

    //--------------------------------------------------------------------------
    private void activateLocationDialog() {
        if (getActivity() != null) {
            handler.post(() ->
            {
                new WeatherHttpClient().isServerAvailable();
            });
            // Set before the dialog is built so the row guards refuse a second dialog until
            // onDismiss clears it.
            TimeSettingsFragment.oneDialogActive = true;
            LinearLayout dialogLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_location_selection, null);

            locationListContainer = dialogLayout.findViewById(R.id.locationListContainer);
            locationEditText = dialogLayout.findViewById(R.id.locationEditText);

            locationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    String locationSearchString = editable.toString();
                    // Offline, the list shows a single "No network" row regardless of the text.
                    if (MainActivity.isOnline(getActivity()) == false) {
                        TextView textView = new TextView(getActivity());
                        textView.setTextSize(25);
                        textView.setPadding(10, 10, 10, 10);
                        textView.setText("--- No network ---");
                        locationListContainer.removeAllViews();
                        locationListContainer.addView(textView);
                    }
                    else if (locationSearchString.length() >= 3 && prefs.contains("SEARCH_STRING_" + locationSearchString) == false) {
                        WeatherAsyncTaskHelper.searchString = locationSearchString;
                        locationSearchProgressBar = new ProgressBar(getActivity());
                        locationSearchProgressBar.setVisibility(View.VISIBLE);
                        locationListContainer.removeAllViews();
                        locationListContainer.addView(locationSearchProgressBar);
                        prefs.edit().putInt("WeatherOperation", Constants.WEATHER_OPERATION_SEARCH_TEXT_FOR_LOCATIONS).apply();
                        new WeatherAsyncTaskHelper(getActivity(), (WeatherAsyncTaskHelper.RefreshInterface) getActivity());
                    }
                    else
                        updateLocationList();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogLayout);

            locationSelectionDialog = builder.create();
            // This fragment is the dismiss listener, so Cancel, a pick or a tap outside all reach
            // onDismiss.
            locationSelectionDialog.setOnDismissListener(this);
            locationSelectionDialog.setTitle(R.string.weather_location);
            locationSelectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            });
            locationSelectionDialog.show();

            // Filled after show so an empty field lists the saved locations at once.
            updateLocationList();
        }
    }

    //--------------------------------------------------------------------------
    public static void saveResultsToPrefs(Context context, LocationSearchResults locationSearchResults)
    {
        // Lets the helper save results through a Context before this fragment has set prefs.
        if (prefs == null)
            prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // Joins the result IDs in order: results 12 and 34 for "abc" store "12,34" under
        // "SEARCH_STRING_abc", and each name under "LOCATION_ID_12" and "LOCATION_ID_34".
        StringBuilder searchStringIDs = new StringBuilder();
        for (int i = 0; i < locationSearchResults.searchResults.length; ++i)
        {
            if (i > 0)
                searchStringIDs.append(",");
            searchStringIDs.append(String.valueOf( locationSearchResults.searchResults[i].getId() ));
            editor.putString( "LOCATION_ID_" + String.valueOf(locationSearchResults.searchResults[i].getId()), locationSearchResults.searchResults[i].getName());
        }

        // Zero results still write the key, holding "", which stops the list retries and shows "No
        // results".
        editor.putString("SEARCH_STRING_" + locationSearchResults.searchString, searchStringIDs.toString());

        editor.apply();
    }

    //--------------------------------------------------------------------------
    private static LocationSearchResults loadResultsFromPrefs(String searchString)
    {
        // A missing key reads as "", which splits into one empty entry; the loop then stops at
        // once and slot 0 stays null.
        String IDsString = prefs.getString("SEARCH_STRING_" + searchString, "");
        String[] IDs = IDsString.split(",");

        LocationSearchResults locationSearchResults = new LocationSearchResults();
        locationSearchResults.searchString = searchString;
        // The array is sized from the split, so an entry left empty also leaves its slot null.
        locationSearchResults.searchResults = new LocationSearchResults.LocationInfo[IDs.length];
        for (int i = 0; i < IDs.length; ++i) {
            if ( IDs[i].length() == 0 )
                break;

            LocationSearchResults.LocationInfo locationInfo =  locationSearchResults.new LocationInfo();

            locationInfo.setId( Integer.parseInt(IDs[i]) );
            // Names come from the "LOCATION_ID_" keys written by saveResultsToPrefs; a missing
            // name reads as "".
            locationInfo.setName( prefs.getString("LOCATION_ID_" + IDs[i], "") );
            locationSearchResults.searchResults[i] = locationInfo;
        }

        return locationSearchResults;
    }

    //--------------------------------------------------------------------------
    private void activateTemperatureFormatDialog() {
        if (getActivity() != null) {

            TimeSettingsFragment.oneDialogActive = true;

            LinearLayout dialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_temperature_format_selection, null);

            RelativeLayout selectCelsiusRoot = dialogLayout.findViewById(R.id.selectCelsius);
            selectCelsiusRoot.setOnClickListener(view -> {
                String currentTemperatureScale  = prefs.getString("TemperatureScale", "");
                // Choosing the scale already stored only closes the dialog; any other stored
                // value, including none, converts.
                if ( currentTemperatureScale.equalsIgnoreCase("C") == false ) {
                    // The stored value is handed to kelvinToCelsius; a missing value reads as
                    // -100, fails the f >= 0 test and leaves the "--°C" placeholder.
                    float f = prefs.getFloat("TemperatureValueFloat", -100);
                    String temperature = "--\u00B0C";
                    if (f >= 0) {
                        f = WeatherAsyncTaskHelper.kelvinToCelsius(f);
                        try {
                            temperature = String.valueOf(Math.round(f)) + "\u00B0C";
                        } catch (Exception e) {
                            temperature = "--\u00B0C";
                            Log.i(LOG_TAG, "WeatherSettings - greska u konverziji Fahrenheit u Celsius ");
                        }
                    }

                    // Only a string still ending in °F is relabeled; a converted value or the
                    // placeholder already ends in °C.
                    if (temperature.endsWith("\u00B0F"))
                        temperature = temperature.substring(0, temperature.length() - 2) + "\u00B0C";

                    // The display string and the scale are written in the same edit so readers
                    // never see one without the other.
                    prefs.edit().putString("TemperatureValueString", temperature).
                            putString("TemperatureScale", "C").apply();

                    updateSelectedTemperatureFormatTextView();
                }
                temperatureFormatSelectionDialog.dismiss();
            });

            RelativeLayout selectFahrenheitRoot = dialogLayout.findViewById(R.id.selectFahrenheit);
            selectFahrenheitRoot.setOnClickListener(view -> {
                String currentTemperatureScale  = prefs.getString("TemperatureScale", "");
                if ( currentTemperatureScale.equalsIgnoreCase("F") == false ) {
                    // Same flow as Celsius through kelvinToFahrenheit; the unconverted placeholder
                    // starts as "--°C".
                    float f = prefs.getFloat("TemperatureValueFloat", -100);
                    String temp = "--\u00B0C";
                    if (f >= 0) {
                        f = WeatherAsyncTaskHelper.kelvinToFahrenheit(f);
                        try {
                            temp = String.valueOf(Math.round(f)) + "\u00B0F";
                        } catch (Exception e) {
                            temp = "--\u00B0C";
                            Log.i(LOG_TAG, "WeatherSettings - greska u konverziji Celsius u Fahrenheit ");
                        }
                    }

                    // Relabels the placeholder: "--°C" has four characters, cutting two leaves
                    // "--", which becomes "--°F".
                    if (temp.endsWith("\u00B0C"))
                        temp = temp.substring(0, temp.length() - 2) + "\u00B0F";

                    prefs.edit().putString("TemperatureValueString", temp).
                            putString("TemperatureScale", "F").apply();

                    updateSelectedTemperatureFormatTextView();
                }
                temperatureFormatSelectionDialog.dismiss();
            });

            // Any stored scale other than "F", including none, checks Celsius, matching the row
            // label.
            if ( prefs.getString("TemperatureScale", "").equalsIgnoreCase("F") ) {
                ((RadioButton)dialogLayout.findViewById(R.id.selectCelsiusRadioButton)).setChecked(false);
                ((RadioButton)dialogLayout.findViewById(R.id.selectFahrenheitRadioButton)).setChecked(true);
            } else {
                ((RadioButton)dialogLayout.findViewById(R.id.selectCelsiusRadioButton)).setChecked(true);
                ((RadioButton)dialogLayout.findViewById(R.id.selectFahrenheitRadioButton)).setChecked(false);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogLayout);

            temperatureFormatSelectionDialog = builder.create();
            temperatureFormatSelectionDialog.setOnDismissListener(this);
            temperatureFormatSelectionDialog.setTitle(R.string.temperature_format);
            temperatureFormatSelectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            });
            temperatureFormatSelectionDialog.show();
        }
    }

    //--------------------------------------------------------------------------
    private void activateUpdateIntervalDialog() {
        if (getActivity() != null) {

            TimeSettingsFragment.oneDialogActive = true;

            LinearLayout dialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_update_interval_selection, null);

            RelativeLayout selectUpdateNowRoot = dialogLayout.findViewById(R.id.selectUpdateNow);
            selectUpdateNowRoot.setOnClickListener(view -> {
                // A stored ID of 0 or less, including the -1 read when none is stored, means no
                // location is chosen, so the refresh is skipped; otherwise the helper runs with
                // whatever operation is stored.
                if (prefs.getInt("LocationID", -1) > 0)
                    new WeatherAsyncTaskHelper(getActivity(), (WeatherAsyncTaskHelper.RefreshInterface) getActivity());

                updateIntervalSelectionDialog.dismiss();
            });

            RelativeLayout selectUpdate30Root = dialogLayout.findViewById(R.id.selectUpdate30);
            selectUpdate30Root.setOnClickListener(view -> {
                // The stored minutes are compared as text; a differing value is replaced and the
                // row label updated.
                String currentUpdateIntervalString = String.valueOf(prefs.getInt("WeatherRefreshInterval", 60));
                if (currentUpdateIntervalString.equalsIgnoreCase("30") == false) {
                    prefs.edit().putInt("WeatherRefreshInterval", 30).apply();
                    updateSelectedUpdateIntervalTextView();
                }
                updateIntervalSelectionDialog.dismiss();
            });

            RelativeLayout selectUpdate60Root = dialogLayout.findViewById(R.id.selectUpdate60);
            selectUpdate60Root.setOnClickListener(view -> {
                String currentUpdateIntervalString = String.valueOf(prefs.getInt("WeatherRefreshInterval", 30));
                if ( currentUpdateIntervalString.equalsIgnoreCase("60") == false ) {
                    prefs.edit().putInt("WeatherRefreshInterval", 60).apply();
                    updateSelectedUpdateIntervalTextView();
                }

                updateIntervalSelectionDialog.dismiss();
            });

            // Only 60, or no stored value, checks the 60 minute button; every other value checks
            // 30.
            if ( prefs.getInt("WeatherRefreshInterval", 60) == 60 ) {
                ((RadioButton)dialogLayout.findViewById(R.id.selectUpdate30RadioButton)).setChecked(false);
                ((RadioButton)dialogLayout.findViewById(R.id.selectUpdate60RadioButton)).setChecked(true);
            } else {
                ((RadioButton)dialogLayout.findViewById(R.id.selectUpdate30RadioButton)).setChecked(true);
                ((RadioButton)dialogLayout.findViewById(R.id.selectUpdate60RadioButton)).setChecked(false);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogLayout);

            updateIntervalSelectionDialog = builder.create();
            updateIntervalSelectionDialog.setOnDismissListener(this);
            updateIntervalSelectionDialog.setTitle(R.string.update_interval);
            updateIntervalSelectionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            });
            updateIntervalSelectionDialog.show();
        }
    }

    //--------------------------------------------------------------------------
    private void updateSelectedTemperatureFormatTextView() {

        TextView temperatureFormatTextView = rootView.findViewById(R.id.selectedTemperatureFormat);
        String currentTemperatureScale  = prefs.getString("TemperatureScale", "");

        // Any scale other than "F", including none, shows °C.
        if ( currentTemperatureScale.equalsIgnoreCase("F") )
            temperatureFormatTextView.setText("\u00B0" + "F");
        else
            temperatureFormatTextView.setText("\u00B0" + "C");

    }

    //--------------------------------------------------------------------------
    private void updateSelectedUpdateIntervalTextView() {

        TextView updateIntervalTextView = rootView.findViewById(R.id.selectedUpdateInterval);
        // Minutes with no stored value show as "60 min".
        String currentUpdateIntervalString = String.valueOf(prefs.getInt("WeatherRefreshInterval", 60)) + " min";

        updateIntervalTextView.setText(currentUpdateIntervalString);

    }

    //--------------------------------------------------------------------------
    private void updateSelectedWeatherFontTextView() {

        String fontName = prefs.getString("SelectedWeatherFont", "");
        // With no font chosen the preview keeps its layout defaults; otherwise the stored name is
        // loaded as an asset path.
        if ( fontName.equalsIgnoreCase("") == false ) {
            if ( getActivity() != null ) {
                Typeface typeface = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), fontName);
                ((TextView)this.rootView.findViewById(R.id.selectWeatherFontPreview)).setTypeface(typeface);
            }

            String temperatureFormat  = prefs.getString("TemperatureScale", "");

            // Sample text in the current scale shows how the chosen font draws a reading.
            if ( temperatureFormat.equalsIgnoreCase("F") )
                ((TextView)this.rootView.findViewById(R.id.selectWeatherFontPreview)).setText("42\u00B0F");
            else
                ((TextView)this.rootView.findViewById(R.id.selectWeatherFontPreview)).setText("10\u00B0C");
        }
    }

    //--------------------------------------------------------------------------
    private void updateSelectedWeatherColorTextView() {
        // Falls back to the default_weather_color resource until a color is saved.
        int backgroundColor = prefs.getInt("SelectedWeatherColor", getResources().getColor(R.color.default_weather_color));
        // The preview's background must be a GradientDrawable for this cast; it is recolored in
        // place, not replaced.
        GradientDrawable gd = (GradientDrawable) ((TextView)rootView.findViewById(R.id.selectWeatherColorPreview)).getBackground();
        gd.setColor(backgroundColor);
        int strokeSize = 2;
        int strokeColor = 0xFFaaaaaa;
        // Dash width and gap of 0 draw a solid 2 px gray border around the color swatch.
        gd.setStroke(strokeSize, strokeColor, 0, 0);
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal clears the shared one-dialog flag and drops a pending list retry. The
        // rest of the work is chosen by the runtime class name: the three dialogs built here are
        // android.app.AlertDialog, and other dialog classes only clear the flag and the retry.
        TimeSettingsFragment.oneDialogActive = false;
        // Cancels any queued list retry so it cannot rebuild the list after the location dialog
        // closes.
        handler.removeCallbacksAndMessages(null);
        String dialogClassName = dialog.getClass().getName();
        // The color picker only needs the swatch refreshed and the preview broadcast after the
        // interstitial chance.
        if (dialogClassName.endsWith("ColorPickerDialog")) {
            if ( ((MainActivity)getActivity()).isInterstitialInitialized() &&
                 getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > new Random().nextInt(100) ) {
                ((MainActivity)getActivity()).getmInterstitial().show(getActivity());
            }
            updateSelectedWeatherColorTextView();
            if (getActivity() != null)
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        } else if (dialogClassName.endsWith("AlertDialog")){
            if ( ((MainActivity)getActivity()).isInterstitialInitialized() &&
                 getActivity().getResources().getInteger(R.integer.interstitial_show_percent_back) > new Random().nextInt(100) ) {
                ((MainActivity)getActivity()).getmInterstitial().show(getActivity());
            }
            // All three labels are refreshed because the class name alone does not tell which of
            // this fragment's dialogs closed.
            updateSelectedWeatherFontTextView();
            updateSelectedWeatherColorTextView();
            updateSelectedTemperatureFormatTextView();
            if (getActivity() != null)
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND"));
        }
    }
}
