/*
 * Drives a whole app run for screenshots rather than asserting anything. It places a design_1
 * widget, optionally seeds a weather location in AppPrefs, and launches MainActivity as the
 * launcher would. It then advances and polls the main looper until the preview is drawn and, when
 * a location is set, a weather update time has been stored. Finally it renders the decor view into
 * a bitmap, runs the widget UpdateService once, and saves both images as PNGs.
 */
package clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import clock.activities.MainActivity;
import clock.graphicFactory.WidgetGraphic;
import clock.widgetProvider.WidgetProvider;

/**
 * Starts the app in its host, Robolectric: places a widget, launches MainActivity from the launcher
 * intent, runs it past the loading screen and writes PNGs of the main screen and of the widget
 * bitmap under target/screenshots. Not a test: the test run leaves it out (see README).
 * With -Dweather.server=http://127.0.0.1:PORT the app talks to the weather stand-in server, and
 * -Dweather.location=ID stores that location first, as a pick in the Weather tab would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A widget has to exist before launch. createWidget registers one with this provider and
        // layout.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.design_1_layout_n);
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (System.getProperty("weather.location") != null) {
            // parseInt throws NumberFormatException on a non-numeric property, which ends the run.
            // WeatherOperation 1 is stored alongside the location.
            prefs.edit().putInt("LocationID", Integer.parseInt(System.getProperty("weather.location")))
                    .putInt("WeatherOperation", 1).apply();
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Advances simulated main-looper time by 11 seconds, so the timed steps of the loading
        // screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        View progress = activity.findViewById(R.id.widget_preview_progressbar);
        // A LocationID above 0 means a location is set, so the loop also waits for
        // LastWeatherUpdateTime. The -1 default means no weather wait.
        boolean waitForWeather = prefs.getInt("LocationID", -1) > 0;
        // At most 200 rounds of a real 50 ms sleep, about 10 seconds in all. Sleeping lets
        // background work finish, and idle delivers its results to the UI. When the cap is
        // reached, the screenshot is taken in whatever state the screen is in.
        for (int i = 0; i < 200 && (progress.getVisibility() == View.VISIBLE
                || waitForWeather && !prefs.contains("LastWeatherUpdateTime")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, which the Config qualifiers fix at 360x640 dp at
        // xxhdpi.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        save(screen, "main-screen.png");

        // startCommand(0, 1) passes flags 0 and start id 1, and runs the service before getFinalBG
        // is read.
        Robolectric.buildService(WidgetProvider.UpdateService.class).create().startCommand(0, 1);
        save(WidgetGraphic.getFinalBG(app), "widget.png");
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + new File(dir, name).getAbsolutePath());
    }
}
