/*
 * Checks the tutorial screen. Its ViewPager holds five titled pages, and its title is sized so it
 * just fits the screen width. The exit button finishes the activity, and the page shown first
 * follows the maker that Build.MANUFACTURER reports. NATIVE graphics make textWidth() measure real
 * glyph bounds rather than stub values.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import clock.activities.TutorialActivity;
import clock.graphicFactory.WidgetGraphic;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void showsFivePagesAFittedTitleAndExitCloses() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.pagerExp);
        String[] titles = {"Samsung", "HTC", "Sony", "Huawei", "Android 2.3"};
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }

        TextView title = activity.findViewById(R.id.title_explanations);
        String text = title.getText().toString();
        int screenWidth = WidgetGraphic.getScreenWidth();
        // The two checks together pin the size: the text fits at its set size but not at 10%
        // larger. For example, on a 1080 px screen 1000 px of text passes the first check, and the
        // same text measures 1100 px at 1.1x, which passes the second.
        assertTrue(textWidth(title, text, 1f) < screenWidth);
        assertTrue(textWidth(title, text, 1.1f) >= screenWidth);

        activity.findViewById(R.id.exit_explanations).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensThePageOfTheDeviceMaker() {
        String[] makers = {"HTC", "Sony", "HUAWEI", "samsung", "Google"};
        // These are the expected first pages, as indexes into the five titles of the other test.
        // Matching ignores case, as the upper- and lower-case makers show, and an unlisted maker
        // gets page 0.
        int[] pages = {1, 2, 3, 0, 0};
        for (int i = 0; i < makers.length; i++) {
            // ShadowBuild changes Build.MANUFACTURER within this sandbox only. Each activity is
            // built after the change, so it reads the new value.
            ShadowBuild.setManufacturer(makers[i]);
            TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
            assertEquals(makers[i], pages[i], ((ViewPager) activity.findViewById(R.id.pagerExp)).getCurrentItem());
        }
    }

    private static int textWidth(TextView view, String text, float factor) {
        // Copying the view's paint keeps its typeface and flags, while the size change stays off
        // the view itself.
        TextPaint paint = new TextPaint(view.getPaint());
        paint.setTextSize(view.getTextSize() * factor);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // getTextBounds gives the bounds of the drawn ink, which is tighter than the advance width
        // measureText would give.
        return bounds.width();
    }
}
