/*
 * Drives the weather feature end to end: the Weather tab's fragment, WeatherAsyncTaskHelper,
 * JSONWeatherParser, WidgetProvider.UpdateService and the widget drawing, with every request
 * answered by the local server that TestSupport starts. Tests either go through the UI
 * (openWeatherTab, typeInLocationDialog, click, clickInDialog) or seed the AppPrefs preferences
 * with storeLocation(), and they read the outcome back from those preferences. Fetches run on
 * AsyncTask threads outside the paused main looper, so waitFor() alternates idling the looper with
 * short sleeps until a stored value appears. startedTask() reads the helper's static taskInstance,
 * which reset() clears, to tell whether a fetch began.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import clock.activities.MainActivity;
import clock.adapters.PagerAdapter;
import clock.fragments.WeatherSettingsFragment;
import clock.graphicFactory.WidgetGraphic;
import clock.models.LocationSearchResults;
import clock.parsers.JSONWeatherParser;
import clock.weatherSupportHelpers.WeatherAsyncTaskHelper;
import clock.widgetProvider.WidgetProvider;

/**
 * Setting up the weather and keeping it fresh, through the app's own fragment, helper and
 * parser, against the weather stand-in server on a free loopback port (TestSupport.weatherServer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {

    /**
     * These are location ids the server answers, compared with what a pick stores under
     * LocationID.
     */
    private static final int PARIS = 2988507;
    private static final int LONDON = 2643743;

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();  // also starts the weather server
        // This is the same preferences file the app reads and writes, so tests seed it and inspect
        // it directly.
        prefs = TestSupport.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void j9SearchPickStoresWeatherAndRedrawsPreview() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();
        WeatherSettingsFragment fragment = openWeatherTab(activity);
        ImageView preview = activity.findViewById(R.id.widget_preview_background);
        // The preview's bitmap is copied, so a later redraw cannot change what is compared.
        Bitmap before = copy(preview);

        LinearLayout list = typeInLocationDialog(fragment, "par");
        // The search answer arrives from a worker thread, so the test waits instead of asserting
        // at once. The following equality then checks that Paris is the only row.
        waitFor(() -> texts(list).contains("Paris, FR"));
        assertEquals(List.of("Paris, FR"), texts(list));

        click(list, "Paris, FR");
        // 294.15 K minus 273.15 is 21, shown as 21°C. The shown string appearing is the sign that
        // the pick's fetch has been stored.
        waitFor(() -> "21\u00b0C".equals(prefs.getString("TemperatureValueString", "")));
        assertEquals(PARIS, prefs.getInt("LocationID", -1));
        assertEquals("Paris, FR", prefs.getString("LocationName", ""));
        assertEquals("Paris, FR", ((TextView) fragment.getView().findViewById(R.id.selectedLocation)).getText().toString());
        // The picked id leads the stored list of recent locations.
        assertTrue(prefs.getString("MyLocationsIdsList", "").startsWith(PARIS + ""));
        assertEquals(294.15f, prefs.getFloat("TemperatureValueFloat", 0), 0.01f);
        assertEquals("_02d", prefs.getString("WeatherIcon", ""));
        assertTrue(prefs.getLong("LastWeatherUpdateTime", 0) > 0);

        // The preview is redrawn after the fetch, and the progress bar leaving the screen marks
        // the end of that redraw.
        waitFor(() -> activity.findViewById(R.id.widget_preview_progressbar).getVisibility() != View.VISIBLE);
        assertFalse(copy(preview).sameAs(before));
        // the difference is the weather: without it the preview draws as before
        prefs.edit().putString("TemperatureValueString", "--\u00b0C").putString("WeatherIcon", "").commit();
        // recreateFinalBG redraws from the emptied weather prefs, and getFinalBG returns the
        // result for comparison with the first copy.
        WidgetGraphic.recreateFinalBG(activity);
        assertTrue(WidgetGraphic.getFinalBG(activity).sameAs(before));
    }

    @Test
    public void j10RefreshOnStartWhenDueAndUpdateNowAfterTheIntervalChoice() {
        TestSupport.placeWidget();
        storeLocation(LONDON, "London, GB", 60, 31);  // 31 min ago, 60 min interval: not due
        MainActivity activity = TestSupport.launchMain();
        // A null task means the launch decided not to fetch.
        assertNull(startedTask());
        assertEquals("5\u00b0C", prefs.getString("TemperatureValueString", ""));

        // choosing 30 min makes it due; "update now" fetches
        WeatherSettingsFragment fragment = openWeatherTab(activity);
        clickInDialog(fragment, R.id.selectUpdateIntervalContainer, R.id.selectUpdate30);
        assertEquals(30, prefs.getInt("WeatherRefreshInterval", 0));
        // With the interval now 30, a reading 31 minutes old is past due.
        assertTrue(WidgetProvider.UpdateService.isWeatherUpdateNeeded(activity));
        clickInDialog(fragment, R.id.selectUpdateIntervalContainer, R.id.selectUpdateNow);
        // London's reading is 284.15 K, which is exactly 11°C.
        waitForLondon("11\u00b0C");

        // a start when due fetches on its own
        activity.finish();
        // reset() clears the helper's static state, so the next launch decides afresh and
        // startedTask() starts from null.
        TestSupport.reset();
        // This is the same 31-minute-old reading, but with a 30-minute interval it is due.
        storeLocation(LONDON, "London, GB", 30, 31);
        TestSupport.launchMain();
        assertNotNull(startedTask());
        waitForLondon("11\u00b0C");
    }

    @Test
    public void j10UpdateServiceRefreshesOnlyWhenDue() {
        TestSupport.placeWidget();
        storeLocation(LONDON, "London, GB", 60, 31);
        ServiceController<WidgetProvider.UpdateService> service =
                Robolectric.buildService(WidgetProvider.UpdateService.class).create().startCommand(0, 1);
        idle();
        assertNull(startedTask());
        assertEquals("5\u00b0C", prefs.getString("TemperatureValueString", ""));
        Bitmap before = widgetBitmap();

        // The interval of 30 makes the 31-minute-old reading due. Scale F makes the fetched 284.15
        // K show as 52°F (11 × 9/5 + 32 = 51.8, rounded).
        prefs.edit().putInt("WeatherRefreshInterval", 30).putString("TemperatureScale", "F").commit();
        service.startCommand(0, 2);
        assertNotNull(startedTask());
        waitForLondon("52\u00b0F");
        // The widget bitmap differs once the fetched reading has been drawn.
        assertFalse(widgetBitmap().sameAs(before));
    }

    @Test
    public void parserTurnsAMalformedAnswerIntoNoWeather() throws Exception {
        // A malformed or error answer yields a weather object whose location is null, not an
        // exception. A search answer whose list is not an array leaves searchResults null. An
        // entry missing its name or country is null in its slot, while the other entries still
        // parse.
        assertNull(JSONWeatherParser.getWeather("{\"cod\":\"404\",\"message\":\"city not found\"}").location);
        assertNull(JSONWeatherParser.getWeather("<html>").location);
        assertNull(JSONWeatherParser.getWeather("{\"coord\":{\"lat\":1,\"lon\":2},\"sys\":{}}").location);
        assertNull(JSONWeatherParser.getLocationSearchResults("{\"list\":3}").searchResults);
        LocationSearchResults partial = JSONWeatherParser.getLocationSearchResults(
                "{\"list\":[{\"id\":1,\"name\":\"A\",\"sys\":{\"country\":\"X\"}},{\"id\":2}]}");
        assertEquals("A, X", partial.searchResults[0].getName());
        assertNull(partial.searchResults[1]);
        // A null answer gives no results object at all.
        assertNull(JSONWeatherParser.getLocationSearchResults(null));

        // the server answers a known id; an unknown one gets its error answer, stored as no weather
        int[] finished = {0};
        storeLocation(LONDON, "London, GB", 30, 120);
        // Constructing the helper starts a fetch, and the callback counts each one that finishes.
        new WeatherAsyncTaskHelper(TestSupport.app(), context -> finished[0]++);
        waitForLondon("11\u00b0C");
        // This clears the helper's static state between the two fetches, so the second one is not
        // blocked by the first.
        TestSupport.reset();
        storeLocation(1, "Nowhere", 30, 120);
        new WeatherAsyncTaskHelper(TestSupport.app(), context -> finished[0]++);
        // A failed fetch stores no temperature to wait for, so the test waits for the second
        // callback instead.
        waitFor(() -> finished[0] == 2);
        // "--°C" and an empty icon are how "no weather" is stored. The default "x" proves the icon
        // key was written as empty, not left missing.
        assertEquals("--\u00b0C", prefs.getString("TemperatureValueString", ""));
        assertEquals("", prefs.getString("WeatherIcon", "x"));
    }

    @Test
    public void searchResultsAreCachedPerSearchText() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();
        WeatherSettingsFragment fragment = openWeatherTab(activity);

        LinearLayout list = typeInLocationDialog(fragment, "par");
        waitFor(() -> texts(list).contains("Paris, FR"));
        // A finished search is cached under two keys: SEARCH_STRING_<text> maps to the ids found,
        // and LOCATION_ID_<id> maps to the display name.
        assertEquals(PARIS + "", prefs.getString("SEARCH_STRING_par", ""));
        assertEquals("Paris, FR", prefs.getString("LOCATION_ID_" + PARIS, ""));

        // the same text again is listed from the cache at once, with no search started
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        // reset() nulls taskInstance, so the null check below sees only searches started after it.
        TestSupport.reset();
        assertEquals(List.of("Paris, FR"), texts(typeInLocationDialog(fragment, "par")));
        assertNull(startedTask());

        // what saveResultsToPrefs stores is what the list shows for that text
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        LocationSearchResults results = new LocationSearchResults();
        results.searchString = "Atl";
        // LocationInfo is an inner class, so each one is created through the results object.
        results.searchResults = new LocationSearchResults.LocationInfo[] {info(results, 42, "Atlantis, XX"), info(results, 7, "Atlanta, US")};
        WeatherSettingsFragment.saveResultsToPrefs(activity, results);
        // The list keeps the order of the saved array, not an alphabetical one.
        assertEquals(List.of("Atlantis, XX", "Atlanta, US"), texts(typeInLocationDialog(fragment, "Atl")));
        assertNull(startedTask());
    }

    @Test
    public void aSearchWithNoResultsEndsAndNoRetryOutlivesTheDialog() {
        TestSupport.placeWidget();
        ActivityController<MainActivity> controller = TestSupport.startMain(TestSupport.launcher());
        WeatherSettingsFragment fragment = openWeatherTab(controller.get());
        LinearLayout list = typeInLocationDialog(fragment, "qqq");
        // The cache key appearing means the empty answer has been stored.
        waitFor(() -> prefs.contains("SEARCH_STRING_qqq"));
        assertEquals(List.of("--- No results ---"), texts(list));
        View answered = list.getChildAt(0);
        // Another second of looper time must leave the same row view in place, so no retry
        // replaces an answered search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(answered, list.getChildAt(0));

        // an unanswered search is retried, but not once the dialog and the screen are closed
        prefs.edit().remove("SEARCH_STRING_qqq").commit();
        fragment.updateLocationList();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        // The activity is destroyed after the dialog is gone. The test passes if running the
        // looper for another second then throws nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void myLocationsListsTheLastPickFirstWithoutDuplicates() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();
        WeatherSettingsFragment fragment = openWeatherTab(activity);

        pick(fragment, "par", "Paris, FR", "21\u00b0C");
        pick(fragment, "lon", "London, GB", "11\u00b0C");
        // Empty text lists the recent locations instead of searching.
        pick(fragment, "", "Paris, FR", "21\u00b0C");
        pick(fragment, "par", "Paris, FR", "21\u00b0C");
        // Paris, picked last, comes first; London appears once despite being picked before.
        assertEquals(List.of("Paris, FR", "London, GB"), texts(typeInLocationDialog(fragment, "")));
        pick(fragment, "", "London, GB", "11\u00b0C");
        assertEquals(List.of("London, GB", "Paris, FR"), texts(typeInLocationDialog(fragment, "")));
    }

    @Test
    public void temperatureScaleDialogConvertsTheStoredReading() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();
        WeatherSettingsFragment fragment = openWeatherTab(activity);
        // 294.15 K is 21°C. In Fahrenheit that is 21 × 9/5 + 32 = 69.8, rounded to 70°F.
        prefs.edit().putFloat("TemperatureValueFloat", 294.15f).putString("TemperatureValueString", "21\u00b0C").commit();
        TextView scale = fragment.getView().findViewById(R.id.selectedTemperatureFormat);

        clickInDialog(fragment, R.id.selectTemperatureFormatContainer, R.id.selectFahrenheit);
        assertEquals("70\u00b0F", prefs.getString("TemperatureValueString", ""));
        assertEquals("F", prefs.getString("TemperatureScale", ""));
        assertEquals("\u00b0F", scale.getText().toString());

        clickInDialog(fragment, R.id.selectTemperatureFormatContainer, R.id.selectCelsius);
        assertEquals("21\u00b0C", prefs.getString("TemperatureValueString", ""));
        assertEquals("\u00b0C", scale.getText().toString());
        // Switching scales rewrites only the shown string and leaves the kelvin float untouched,
        // so switching back gives 21 again.
        assertEquals(294.15f, prefs.getFloat("TemperatureValueFloat", 0), 0.001f);
    }

    @Test
    public void offlineTheSearchShowsNoNetworkAndStartsNothing() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();
        WeatherSettingsFragment fragment = openWeatherTab(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(List.of("--- No network ---"), texts(typeInLocationDialog(fragment, "par")));
        assertNull(startedTask());
        // No cache entry is written for a search that never ran.
        assertFalse(prefs.contains("SEARCH_STRING_par"));
    }

    // ---------------------------------------------------------------------------------------

    /** A location as a pick stores it, with an older reading taken minutesAgo. */
    private void storeLocation(int id, String name, int interval, int minutesAgo) {
        // 278.15 K matches the stored 5°C string. The time is set back minutesAgo minutes: for
        // example, 31 gives 1,860,000 ms before now.
        prefs.edit().putInt("LocationID", id).putString("LocationName", name).putInt("WeatherOperation", 1)
                .putInt("WeatherRefreshInterval", interval)
                .putLong("LastWeatherUpdateTime", System.currentTimeMillis() - minutesAgo * 60_000L)
                .putFloat("TemperatureValueFloat", 278.15f).putString("TemperatureValueString", "5\u00b0C")
                .putString("WeatherIcon", "_01d").commit();
    }

    /** Waits for London's reading (284.15 K, 04d), shown as e.g. "11°C", to be stored now. */
    private void waitForLondon(String shown) {
        waitFor(() -> shown.equals(prefs.getString("TemperatureValueString", "")));
        assertEquals("_04d", prefs.getString("WeatherIcon", ""));
        assertEquals(284.15f, prefs.getFloat("TemperatureValueFloat", 0), 0.01f);
        // The reading was stored within the last minute, so it came from the fetch, not from the
        // seed.
        assertTrue(System.currentTimeMillis() - prefs.getLong("LastWeatherUpdateTime", 0) < 60_000);
    }

    private void pick(WeatherSettingsFragment fragment, String text, String row, String temperature) {
        LinearLayout list = typeInLocationDialog(fragment, text);
        waitFor(() -> texts(list).contains(row));
        click(list, row);
        waitFor(() -> temperature.equals(prefs.getString("TemperatureValueString", "")));
    }

    private static LocationSearchResults.LocationInfo info(LocationSearchResults results, int id, String name) {
        LocationSearchResults.LocationInfo info = results.new LocationInfo();
        info.setId(id);
        info.setName(name);
        return info;
    }

    /** The weather task the helper last started, or null when none started since reset(). */
    private static Object startedTask() {
        try {
            // The field is private, so it is read by reflection; reading it does not clear it.
            Field field = WeatherAsyncTaskHelper.class.getDeclaredField("taskInstance");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a row of the Weather tab, then an entry of the dialog it opens. */
    private static void clickInDialog(WeatherSettingsFragment fragment, int row, int entry) {
        fragment.getView().findViewById(row).performClick();
        idle();
        // The entry is looked up in the dialog, not in the fragment's view.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(entry).performClick();
        idle();
    }

    private static void idle() {
        // This runs only what is due now on the paused main looper; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads. */
    private static void waitFor(BooleanSupplier condition) {
        // The limit is 15 s of real time, measured with nanoTime because that clock never goes
        // backwards.
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // Idling first delivers results that were posted back to the main thread before the
            // condition is checked.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out");
            try {
                // The 20 ms pause gives the worker threads time to make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The bitmap UpdateService last set on the widget. */
    private static Bitmap widgetBitmap() {
        Bitmap shown = WidgetGraphic.getFinalBG(TestSupport.app());
        // A copy is taken because the bitmap is redrawn in place, so a held reference would change
        // with the next render.
        return shown.copy(shown.getConfig(), false);
    }

    private static Bitmap copy(ImageView preview) {
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        return shown.copy(shown.getConfig(), false);
    }

    private static WeatherSettingsFragment openWeatherTab(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 5 holds the Weather tab's fragment, and idling lets the pager create its view.
        pager.setCurrentItem(5);
        idle();
        WeatherSettingsFragment fragment = ((PagerAdapter) pager.getAdapter()).weatherSettingsFragment;
        // A null view means the fragment was never created, which would break every later lookup.
        assertNotNull(fragment.getView());
        return fragment;
    }

    /** Opens the location dialog from the tab's location row and types the text into it. */
    private static LinearLayout typeInLocationDialog(WeatherSettingsFragment fragment, String text) {
        fragment.getView().findViewById(R.id.selectLocationContainer).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.locationEditText)).setText(text);
        return dialog.findViewById(R.id.locationListContainer);
    }

    private static List<String> texts(LinearLayout list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only TextView rows are collected; other children are skipped.
            if (list.getChildAt(i) instanceof TextView) {
                out.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return out;
    }

    private static void click(LinearLayout list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                child.performClick();
                idle();
                return;
            }
        }
        // The failure message lists the rows that were present, to show what was found instead.
        fail("no row " + text + " in " + texts(list));
    }
}
