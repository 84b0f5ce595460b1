/*
 * Drives the widget through Robolectric's AppWidgetManager and checks what the provider and its
 * UpdateService produce: the drawn bitmap, the tap action, the exact minute alarm and its
 * re-arming, restarts on time and time zone changes only once a widget exists, and the teardown
 * when the provider is disabled. Service starts are read off the shadow application's queue, which
 * the helpers drain. Each service run is built and driven by hand through a ServiceController.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

import clock.activities.MainActivity;
import clock.graphicFactory.WidgetGraphic;
import clock.updateWidgetByTickHelpers.TimeTickReceiver;
import clock.widgetProvider.WidgetProvider;

/**
 * The widget host (Robolectric's AppWidgetManager) drives WidgetProvider, which starts
 * UpdateService; the service draws the widget through WidgetGraphic and sets the minute tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProviderTest {

    /**
     * Opaque pure red in ARGB, stored as the time colour so that drawn digits can be found by an
     * exact pixel match.
     */
    private static final int TIME_RED = 0xFFFF0000;

    private final Application app = TestSupport.app();
    private AppWidgetManager widgetManager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.reset();
        widgetManager = AppWidgetManager.getInstance(app);
        // The shadow exposes the alarms the service schedules, which the tests count and inspect.
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    @Test
    public void placedWidgetShowsTheTimeOpensTheAppOnTapAndTicksAtTheNextMinute() throws Exception {
        // Committed before the widget is placed so that the service draws with it.
        app.getSharedPreferences("AppPrefs", 0).edit().putInt("SelectedTimeColor", TIME_RED).commit();

        int id = placeWidget();
        // onEnabled (first widget) and onUpdate each start the service
        assertEquals(2, startedUpdateServices().size());
        // A new start intent, since the line above drained both queued ones.
        Intent start = new Intent(app, WidgetProvider.UpdateService.class);

        // before and after bracket the run so the expected alarm is known even if a minute
        // boundary falls inside it: before 119_990 and after 120_010 allow 120_000 or 180_000.
        long before = System.currentTimeMillis();
        ServiceController<WidgetProvider.UpdateService> service = runUpdateService(start);
        long after = System.currentTimeMillis();

        // the service ran in the foreground and ended itself
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // the widget shows design_1_layout_n with WidgetGraphic's bitmap in bgID
        View widget = shadowOf(widgetManager).getViewFor(id);
        assertEquals(R.id.widget_home, widget.getId());
        Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.bgID)).getDrawable()).getBitmap();
        Bitmap finalBG = WidgetGraphic.getFinalBG(app);
        // sameAs compares size, config and pixels, so the host's Bitmap may be a different object
        // from finalBG.
        assertTrue(shown.sameAs(finalBG));

        // the time is drawn on skin1: pixels of the time colour where the skin has none
        Bitmap skin = BitmapFactory.decodeResource(app.getResources(), R.drawable.skin1);
        assertEquals(skin.getWidth(), shown.getWidth());
        assertEquals(skin.getHeight(), shown.getHeight());
        int timePixels = 0;
        // Counts pixels that are the time colour where the skin's own pixel is not, so red already
        // in the skin art never counts.
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                if (shown.getPixel(x, y) == TIME_RED && skin.getPixel(x, y) != TIME_RED) {
                    timePixels++;
                }
            }
        }
        // More than 500 such pixels shows that digits were drawn, not a stray few.
        assertTrue("time pixels: " + timePixels, timePixels > 500);
        // the corners keep the background
        assertEquals(skin.getPixel(0, 0), shown.getPixel(0, 0));
        assertEquals(skin.getPixel(skin.getWidth() - 1, skin.getHeight() - 1),
                shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1));

        // a tap opens MainActivity
        widget.findViewById(R.id.widget_home).performClick();
        // The tap's PendingIntent starts the activity, which the shadow application records
        // instead of launching it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // one exact RTC_WAKEUP alarm at the next full minute, to TimeTickReceiver
        ScheduledAlarm tick = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, tick.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, tick.getWindowLengthMs());
        long trigger = tick.getTriggerAtMs();
        // A remainder of zero puts the trigger on a whole minute of epoch time.
        assertEquals(0, trigger % 60_000);
        // The trigger must be the minute after the run; the helper's output for either bound is
        // accepted.
        assertTrue(trigger == nextFullMinute(before) || trigger == nextFullMinute(after));
        // The alarm's PendingIntent keeps the Intent it wraps, which names the receiver it
        // targets.
        Intent tickIntent = shadowOf(tick.operation).getSavedIntent();
        assertEquals(TimeTickReceiver.class.getName(), tickIntent.getComponent().getClassName());

        // the alarm's broadcast reaches TimeTickReceiver, which starts the service again
        tick.operation.send();
        // send() queues the broadcast; idling delivers it to TimeTickReceiver, which starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = nextStartedUpdateService();
        runUpdateService(again);
        // Still one alarm after the second run: re-arming replaces the tick rather than adding
        // another.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void timeSetAndTimezoneChangedRedrawOnlyWhenAWidgetIsPlaced() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no widget placed, a time change starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        placeWidget();
        // Empties the queue of the starts that placing caused, so the next read sees only the
        // broadcast's.
        drainStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetProvider.UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetProvider.UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void removingTheLastWidgetCancelsTheTickAndStopsTheService() {
        int id = placeWidget();
        runUpdateService(nextStartedUpdateService());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // what the host sends to the provider when its last instance is deleted
        shadowOf(widgetManager).getAppWidgetProviderFor(id)
                .onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        // Disabling must cancel the tick alarm and stop UpdateService, as the stopped-service
        // queue records.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WidgetProvider.UpdateService.class.getName(), stopped.getComponent().getClassName());
    }

    private int placeWidget() {
        TestSupport.placeWidget();
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(app, WidgetProvider.class));
        // Exactly one widget id is required, so each test works with a single placed widget.
        assertEquals(1, ids.length);
        return ids[0];
    }

    private List<Intent> startedUpdateServices() {
        List<Intent> all = new ArrayList<>();
        Intent started;
        // Empties the shadow's started-service queue, failing on any start that is not
        // UpdateService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(WidgetProvider.UpdateService.class.getName(), started.getComponent().getClassName());
            all.add(started);
        }
        return all;
    }

    private Intent nextStartedUpdateService() {
        List<Intent> started = startedUpdateServices();
        assertTrue("UpdateService was not started", !started.isEmpty());
        // Returns the last start and discards the earlier ones, which are already off the queue.
        return started.get(started.size() - 1);
    }

    private void drainStartedServices() {
        // Discards starts of any service, without the class check that startedUpdateServices
        // makes.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop
        }
    }

    private static ServiceController<WidgetProvider.UpdateService> runUpdateService(Intent intent) {
        // create() runs onCreate, then startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1.
        return Robolectric.buildService(WidgetProvider.UpdateService.class, intent).create().startCommand(0, 1);
    }

    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    private static long nextFullMinute(long millis) {
        // Integer division floors to the current minute, then adds one: 125_000 gives 180_000, and
        // an exact 120_000 also gives 180_000, so the result is always strictly later.
        return (millis / 60_000 + 1) * 60_000;
    }
}
