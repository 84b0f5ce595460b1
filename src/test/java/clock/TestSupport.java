/*
 * Gives every Robolectric test in the package the same starting point and a few shortcuts. reset()
 * first makes sure the weather server is running and its URL sits in the weather.server system
 * property, then clears by reflection the static fields of app classes that would otherwise carry
 * values over from an earlier test in the same sandbox. placeWidget(), launcher(), startMain() and
 * launchMain() set up the widget and the main screen. setStatic(), setField() and set() share one
 * reflective path that turns a missing class, missing field or access failure into
 * IllegalStateException. Tests call reset() in @Before, before anything else touches the weather
 * client.
 */
package clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;

import clock.activities.MainActivity;
import clock.widgetProvider.WidgetProvider;
import weatherserver.WeatherServer;

/**
 * Shared steps of the tests: the app's static state outlives a test within one Robolectric
 * sandbox, so each test starts from reset(); the weather stand-in server runs once per JVM.
 */
public final class TestSupport {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears the process-wide state a new process would not have. Starts the weather server
     * first: this loads WeatherHttpClient, which reads weather.server once per sandbox.
     */
    public static void reset() {
        // weatherServer() declares a checked Exception, so it is wrapped here; that keeps reset()
        // callable from @Before without a throws clause.
        try {
            weatherServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Each name here must match a declared field of that class, or set() throws
        // IllegalStateException and the test fails in setup. A boolean or long field takes the
        // boxed false or 0L, which reflection unboxes.
        setStatic("clock.skinHelper.LordOfTheSkins", "instance", null);
        setStatic("clock.weatherSupportHelpers.WeatherAsyncTaskHelper", "isAsyncTaskAlreadyStarted", false);
        setStatic("clock.weatherSupportHelpers.WeatherAsyncTaskHelper", "lastStartTime", 0L);
        setStatic("clock.weatherSupportHelpers.WeatherAsyncTaskHelper", "taskInstance", null);
        setStatic("clock.weatherSupportHelpers.WeatherAsyncTaskHelper", "shouldClearWeatherInfo", false);
        setStatic("clock.weatherSupportHelpers.WeatherAsyncTaskHelper", "searchString", null);
        setStatic("clock.weatherSupportHelpers.WeatherHttpClient", "lastServerAvailabilityCheckTime", 0L);
        setStatic("clock.fragments.TimeSettingsFragment", "oneDialogActive", false);
        // Its receivers would otherwise include the activities of earlier tests, never paused.
        setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
        setStatic("clock.activities.MainActivity", "isActiveInstance", false);
        // WidgetGraphic keeps its bitmaps, sized by the screen of the first render
        for (String bitmap : new String[] {"finalBGBitmap", "startBGBitmap", "finalBGTransparentBitmap",
                "timeBitmap", "dateBitmap", "temperatureBitmap", "weatherIcon"}) {
            setStatic("clock.graphicFactory.WidgetGraphic", bitmap, null);
        }
    }

    public static void placeWidget() {
        // Registers one widget of WidgetProvider with the shadow widget manager, laid out with
        // design_1_layout_n, so the app sees a placed widget.
        shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.design_1_layout_n);
    }

    public static Intent launcher() {
        // Returns the intent the home screen would send for this package. It is null if no
        // activity is declared as a launcher.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Starts MainActivity from the given intent and runs it past the 10 s loading screen.
     */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible in one
        // call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The main looper is paused, so the delayed work of the 10 s loading screen only runs when
        // time is advanced. Advancing 11 s runs it with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return controller;
    }

    /**
     * Starts MainActivity from the launcher intent and runs it past the 10 s loading screen.
     */
    public static MainActivity launchMain() {
        return startMain(launcher()).get();
    }

    /**
     * Starts the weather stand-in server on a free loopback port, once per JVM, and points the
     * app's weather.server setting at it. Must run before WeatherHttpClient is first loaded.
     */
    public static synchronized String weatherServer() throws Exception {
        // The property is also the once-per-JVM flag, so later calls from any test class reuse the
        // same server. synchronized keeps two callers from both seeing null and starting two
        // servers.
        if (System.getProperty("weather.server") == null) {
            // Port 0 lets the server pick a free port, and getBaseUrl() reports the one it got.
            WeatherServer server = new WeatherServer(0, Paths.get(WeatherServer.DEFAULT_DATA_FILE));
            System.setProperty("weather.server", server.getBaseUrl());
        }
        return System.getProperty("weather.server");
    }

    /**
     * Class.forName(String) also initialises the class, running its static initialisers before the
     * field is overwritten.
     */
    private static void setStatic(String className, String fieldName, Object value) {
        try {
            set(Class.forName(className), null, fieldName, value);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a private field of an object, for state no public call can reach.
     */
    public static void setField(Object target, String fieldName, Object value) {
        set(target.getClass(), target, fieldName, value);
    }

    /**
     * getDeclaredField looks only at the given class, not its superclasses, so setField() fails
     * for a field declared in a parent of the target's class.
     */
    private static void set(Class<?> type, Object target, String fieldName, Object value) {
        try {
            Field field = type.getDeclaredField(fieldName);
            // setAccessible lifts the private check. For a static field, target is null.
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
