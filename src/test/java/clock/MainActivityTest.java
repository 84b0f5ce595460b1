/*
 * Drives MainActivity under Robolectric to check what it does on launch and exit. With a widget
 * placed, it shows a six-tab pager. Without one, it hands over to the tutorial and finishes.
 * Closing it saves the selected tab and starts the widget update service. Further tests check that
 * a launch carrying a widget id skips a ready app-open ad, and that the privacy link opens a view
 * intent. The tests share only the application object, and setUp resets state before each one.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import clock.activities.MainActivity;
import clock.activities.TutorialActivity;
import clock.widgetProvider.WidgetProvider;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The shadow of this application records every activity and service started, and the
     * assertions read from that record.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so each one starts from the same reset state, whatever order the
        // tests run in.
        TestSupport.reset();
    }

    @Test
    public void withWidgetPlacedShowsSixTabsAfterLoading() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();

        // By the time launchMain returns, the clRoot layout must already be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.clRoot).getVisibility());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        String[] titles = {"ALARM", "LAYOUTS", "BACKGROUNDS", "TIME", "DATE", "WEATHER"};
        for (int i = 0; i < 6; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        // The pager opens on index 2, the BACKGROUNDS title, not on the first tab.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void withoutWidgetOpensTutorialAndFinishes() {
        MainActivity activity = TestSupport.launchMain();

        // getNextStartedActivity removes and returns the oldest recorded start, so this is the
        // first activity MainActivity launched.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedDuringLoadingItOpensNothingLater() {
        // The activity is set up and torn down at once, before any delayed main-looper work has
        // had a chance to run.
        Robolectric.buildActivity(MainActivity.class, TestSupport.launcher()).setup().pause().stop().destroy();
        // Advancing the looper clock by 11 seconds runs every task scheduled within that span, so
        // a start queued before destroy would show up below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenSavesTheTabAndUpdatesTheWidget() {
        TestSupport.placeWidget();
        ActivityController<MainActivity> controller = TestSupport.startMain(TestSupport.launcher());
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(4);
        // Services started during launch are cleared, so the next service read comes from the
        // teardown alone.
        shadowOf(app).clearStartedServices();

        controller.pause().stop().destroy();

        assertEquals(WidgetProvider.UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A fresh activity reading 4 shows the tab was stored, not just held by the destroyed
        // instance.
        ViewPager pager = TestSupport.launchMain().findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void startFromTheWidgetDropsTheAppOpenAd() {
        TestSupport.placeWidget();
        // A one-element array lets the anonymous ad record a call, because locals captured by an
        // inner class must be effectively final.
        boolean[] shown = {false};
        // Stub ad: show only flips the flag, and the callback setter is ignored.
        AppOpenAd ad = new AppOpenAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
                shown[0] = true;
            }
        };
        // Reflection plants the stub and a current load time in appOpenManager; the assertion
        // below confirms the ad counts as available before the launch.
        TestSupport.setField(UIApplication.appOpenManager, "appOpenAd", ad);
        TestSupport.setField(UIApplication.appOpenManager, "loadTime", System.currentTimeMillis());
        assertTrue(UIApplication.appOpenManager.isAdAvailable());

        // The EXTRA_APPWIDGET_ID extra, here id 1, marks the start as coming from a widget.
        Intent fromWidget = TestSupport.launcher().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        MainActivity activity = TestSupport.startMain(fromWidget).get();

        assertFalse(shown[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.clRoot).getVisibility());
    }

    @Test
    public void privacyLinkIsUnderlinedAndOpensThePolicy() {
        TestSupport.placeWidget();
        TextView link = TestSupport.launchMain().findViewById(R.id.privacyPolicyTextView);
        // Bitwise test: any set UNDERLINE_TEXT_FLAG bit in the paint flags means the text is
        // underlined.
        assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        link.performClick();

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/privacy-policy", view.getDataString());
    }
}
