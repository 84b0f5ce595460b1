/*
 * Launches MainActivity with a widget placed and walks through every point where the app touches
 * ads: the app open ad after loading, the banner, the interstitial rolled on a dialog's closing,
 * the video offer on a locked background, and the tutorial's banner and native slot. Since nothing
 * ever fills, each step asserts that no ad is available, that the layout's default stays, and that
 * the flow goes on without the activity finishing.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import clock.activities.MainActivity;
import clock.activities.TutorialActivity;
import clock.adsHelpers.NativeAdsManager;
import clock.adsHelpers.VideoRewardManager;

import com.google.android.gms.ads.AdView;

/**
 * Every ad call of the app against the SDK stand-in, which never fills: no ad shows and the app
 * goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void everyAdCallRunsWithoutFillAndTheAppGoesOn() {
        TestSupport.placeWidget();
        MainActivity activity = TestSupport.launchMain();

        // past the app open ad at the end of loading, with the banner in place and nothing loaded
        assertEquals(View.GONE, activity.findViewById(R.id.clRoot).getVisibility());
        assertBanner(activity);
        assertFalse(UIApplication.appOpenManager.isAdAvailable());
        assertFalse(activity.isInterstitialInitialized());
        assertFalse(NativeAdsManager.getInstance().areNativeAdsAvailable());
        assertFalse(VideoRewardManager.getInstance().isVideoAvailable());

        // a dialog's OK and its closing roll for an interstitial that is not there
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 3 holds the selectTimeColor button. Idling lets the pager attach that page before
        // the click looks it up.
        pager.setCurrentItem(3);
        idle();
        activity.findViewById(R.id.selectTimeColor).performClick();
        // getLatestDialog returns the most recently shown dialog, which here is the colour picker
        // just opened.
        AlertDialog colorDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        colorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog has to close even though no interstitial could be shown when it closed.
        assertFalse(colorDialog.isShowing());

        // a locked background in the grid: no video to offer, so the locked notice
        pager.setCurrentItem(2);
        idle();
        RecyclerView grid = activity.findViewById(R.id.items_recycler_view);
        // Scrolling to the last item brings the later, locked backgrounds into view, so the search
        // below can find one.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        idle();
        View locked = null;
        // Stops at the first bound child whose lock image is visible and takes that child's
        // bg_item, the view that receives the click.
        for (int i = 0; i < grid.getChildCount() && locked == null; i++) {
            View item = grid.getChildAt(i).findViewById(R.id.bg_item_lock_image);
            if (item != null && item.getVisibility() == View.VISIBLE) {
                locked = grid.getChildAt(i).findViewById(R.id.bg_item);
            }
        }
        assertNotNull(locked);
        locked.performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_message_background_locked),
                shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // isFinishing staying false shows that dismissing the locked notice, with no video to
        // offer, leaves the activity running.
        assertFalse(activity.isFinishing());

        // the tutorial: banner, and each page's native ad slot left as the layout has it
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        idle();
        assertBanner(tutorial);
        assertEquals(View.GONE, tutorial.findViewById(R.id.linear_native).getVisibility());
    }

    /**
     * Passes only if bannerR holds exactly one child and that child is an AdView, meaning the
     * banner view was added even though no ad filled.
     */
    private static void assertBanner(Activity activity) {
        ViewGroup banner = activity.findViewById(R.id.bannerR);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    /**
     * Runs every task queued on the main looper, so posted UI work is finished before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
