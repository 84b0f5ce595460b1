package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import clock.activities.MainActivity;
import clock.activities.TutorialActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void withWidgetPlacedShowsSixTabsAfterLoading() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();

        assertEquals(View.GONE, activity.findViewById(R.id.clRoot).getVisibility());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        String[] titles = {"ALARM", "LAYOUTS", "BACKGROUNDS", "TIME", "DATE", "WEATHER"};
        for (int i = 0; i < 6; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        assertEquals(2, pager.getCurrentItem());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void withoutWidgetOpensTutorialAndFinishes() {
        MainActivity activity = TestSupport.launchMain();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
