/*
 * Tests the Backgrounds tab end to end from a launched MainActivity with a widget placed. setUp
 * finds the tab's RecyclerView through the PagerAdapter's bgSettingsFragment and waits for the
 * first preview render. The tests then check the grid layout, select unlocked and locked
 * backgrounds, follow the reward unlock, and tap the extra tile's More apps, Rate and Share
 * entries, checking the intents started. The helpers scroll a position into view before reading
 * it, copy the preview because it is redrawn in place, and poll the progress bar until a render
 * finishes.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import clock.activities.MainActivity;
import clock.adapters.PagerAdapter;
import clock.skinHelper.LordOfTheSkins;

/**
 * The Backgrounds tab, driven through MainActivity, BgSettingsFragment and SkinsAdapter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest {

    private final Application app = TestSupport.app();
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.placeWidget();
        activity = TestSupport.launchMain();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tests rely on the pager opening on page 2. The assertion message names this as the
        // first tab shown.
        assertEquals("Backgrounds is the tab shown first", 2, pager.getCurrentItem());
        PagerAdapter pagerAdapter = (PagerAdapter) pager.getAdapter();
        grid = pagerAdapter.bgSettingsFragment.getView().findViewById(R.id.items_recycler_view);
        // Every test starts with the first render delivered and the progress bar hidden.
        // previewBitmap and the selection test depend on this.
        awaitPreview();
    }

    @Test
    public void gridShowsTenBackgroundsAndAnExtraTileInEachAdSlot() {
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        // 12 items: the 10 backgrounds plus the extra tile at positions 2 and 8.
        assertEquals(12, adapter.getItemCount());
        int backgrounds = 0;
        for (int pos = 0; pos < adapter.getItemCount(); pos++) {
            View item = itemView(pos);
            // Positions 2 and 8 are the ad slots that skinAt skips.
            if (pos == 2 || pos == 8) {
                // No ad loads (the ad stand-in never fills), so each slot keeps its tile.
                assertEquals(View.VISIBLE, item.findViewById(R.id.txtMoreApps).getVisibility());
                assertEquals("More apps", text(item, R.id.txtMoreApps));
                assertEquals("Rate", text(item, R.id.txtRate));
                assertEquals("Share", text(item, R.id.txtShare));
                assertNull(item.findViewById(R.id.bg_item));
            } else {
                backgrounds++;
                // The tile's tag holds its skin number, which is checked against skinAt's mapping.
                int skin = (Integer) item.findViewById(R.id.bg_item).getTag();
                assertEquals(skinAt(pos), skin);
                // 1..3 come unlocked, 4..10 are locked.
                assertEquals(skin <= 3 ? View.INVISIBLE : View.VISIBLE,
                        item.findViewById(R.id.bg_item_lock_image).getVisibility());
                // On a fresh start only skin 1 carries the selection mark.
                assertEquals(skin == 1 ? View.VISIBLE : View.INVISIBLE,
                        item.findViewById(R.id.bg_selection_image).getVisibility());
                assertNotNull(((ImageView) item.findViewById(R.id.bg_item_bg_image)).getDrawable());
            }
        }
        assertEquals(10, backgrounds);
    }

    @Test
    public void selectingAnUnlockedBackgroundStoresMarksAndRedrawsIt_aLockedOneOnlyShowsTheNotice() {
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // Copied before the click, because the app redraws into the same bitmap.
        Bitmap previewBefore = previewBitmap();

        // Unlocked skin 2 (position 1): stored, marked, preview redrawn.
        itemView(1).findViewById(R.id.bg_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("CurrentBackground", -1));
        assertEquals(View.VISIBLE, itemView(1).findViewById(R.id.bg_selection_image).getVisibility());
        // Only one tile stays marked: the old selection at position 0 (skin 1) is cleared.
        assertEquals(View.INVISIBLE, itemView(0).findViewById(R.id.bg_selection_image).getVisibility());
        // An unlocked skin must not raise any alert. null shows that none has been shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        awaitPreview();
        Bitmap previewAfter = previewBitmap();
        // sameAs compares size, config and every pixel, so false means the drawing really changed.
        assertFalse("the preview is redrawn", previewAfter.sameAs(previewBefore));
        // Pixel (1,1) of the preview equals the same pixel of the skin resource. This ties each
        // render to its background: skin1 before the click, skin2 after it.
        assertEquals(cornerPixel(1), previewBefore.getPixel(1, 1));
        assertEquals("the preview is drawn on the new background", cornerPixel(2), previewAfter.getPixel(1, 1));

        // Locked skin 5 (position 5): the locked notice, nothing stored, the mark stays.
        View locked = itemView(5);
        // Position 5 holds skin 5, because skinAt maps positions 3..7 to themselves.
        assertEquals(5, locked.findViewById(R.id.bg_item).getTag());
        locked.findViewById(R.id.bg_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.alert_title_notice), shadowOf(notice).getTitle().toString());
        assertEquals(app.getString(R.string.alert_message_background_locked), shadowOf(notice).getMessage().toString());
        // Still 2, because tapping a locked skin stores nothing.
        assertEquals(2, prefs.getInt("CurrentBackground", -1));
        assertEquals(View.INVISIBLE, itemView(5).findViewById(R.id.bg_selection_image).getVisibility());
        assertEquals(View.VISIBLE, itemView(1).findViewById(R.id.bg_selection_image).getVisibility());
        // Compared with the copy taken after the last render, the preview is unchanged, so no
        // redraw started.
        assertTrue(previewBitmap().sameAs(previewAfter));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        // The tapped locked skin is the one a video reward unlocks.
        assertFalse(LordOfTheSkins.getInstance(app).isUnlocked(5));
        // Called directly, in place of a finished video ad. Skin 4 comes first in order but stays
        // locked, which shows the reward goes to the last tapped locked skin.
        activity.onUserEarnedReward();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LordOfTheSkins.getInstance(app).isUnlocked(5));
        assertFalse(LordOfTheSkins.getInstance(app).isUnlocked(4));
        assertEquals(View.INVISIBLE, itemView(5).findViewById(R.id.bg_item_lock_image).getVisibility());
        assertEquals(app.getString(R.string.skin_unlocked_by_watching_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAppsAndRateOpenTheStoreOrElseTheWeb() {
        String pkg = app.getPackageName();
        String publisher = app.getString(R.string.more_apps);
        // checkActivities(true) makes startActivity throw when no installed activity matches an
        // intent. This lets the app's web fallback and its error toasts be reached.
        shadowOf(app).checkActivities(true);

        // No store and no browser: the error toasts.
        clickExtra(R.id.txtMoreApps);
        // getNextStartedActivity returns null here, so nothing was started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
        clickExtra(R.id.txtRate);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.rating_error), ShadowToast.getTextOfLatestToast());

        // A browser only: the web pages.
        installViewer("com.example.browser", "http");
        clickExtra(R.id.txtMoreApps);
        assertView("http://play.google.com/store/search?q=pub:" + publisher, shadowOf(app).getNextStartedActivity());
        clickExtra(R.id.txtRate);
        assertView("http://play.google.com/store/apps/details?id=" + pkg, shadowOf(app).getNextStartedActivity());

        // With a store app: the store.
        installViewer("com.example.store", "market");
        // With a market handler installed, the app's first choice, the store URI, now resolves
        // instead of the web page.
        clickExtra(R.id.txtMoreApps);
        assertView("market://search?q=pub:" + publisher, shadowOf(app).getNextStartedActivity());
        clickExtra(R.id.txtRate);
        assertView("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity());
        // Each getNextStartedActivity call consumes one intent, so null here means no extra
        // activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        clickExtra(R.id.txtShare);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The skin number the grid shows at an adapter position (tiles at 2 and 8). */
    private static int skinAt(int pos) {
        // Worked example: positions 0 and 1 give skins 1 and 2; positions 3..7 give skins 3..7,
        // with one tile before them; positions 9..11 give skins 8..10, with two tiles before them.
        // Positions 2 and 8 return values that are not meant to be used.
        return pos < 2 ? pos + 1 : pos < 8 ? pos : pos - 1;
    }

    /** Scrolls the grid to pos, lays it out and returns the item view there. */
    private View itemView(int pos) {
        // RecyclerView binds only the positions on screen, so the grid is scrolled and laid out
        // first. Otherwise findViewHolderForAdapterPosition returns null and the assert fails.
        grid.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(pos);
        assertNotNull("no view at " + pos, holder);
        return holder.itemView;
    }

    private void clickExtra(int id) {
        // Position 2 is the first extra tile, and it holds the More apps, Rate and Share views.
        itemView(2).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View item, int id) {
        return ((android.widget.TextView) item.findViewById(id)).getText().toString();
    }

    /** Registers an app whose activity views URIs of the given scheme. */
    private void installViewer(String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit startActivity only matches filters that include CATEGORY_DEFAULT, so without
        // it the viewer would never resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void assertView(String uri, Intent intent) {
        assertNotNull("no activity started for " + uri, intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /** A copy of the preview, since the app redraws the same bitmap in place. */
    private Bitmap previewBitmap() {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.widget_preview_background)).getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // An immutable copy in the same config, which later redraws of the shared bitmap cannot
        // change.
        return bitmap.copy(bitmap.getConfig(), false);
    }

    /** The corner pixel of background skinN, which the preview is drawn on. */
    private int cornerPixel(int skin) {
        // Looks the drawable up by the name skin1, skin2 and so on, and decodes it at the
        // resource's density.
        int id = app.getResources().getIdentifier("skin" + skin, "drawable", app.getPackageName());
        return BitmapFactory.decodeResource(app.getResources(), id).getPixel(1, 1);
    }

    /** Waits for the preview render (an AsyncTask) to finish and deliver its bitmap. */
    private void awaitPreview() {
        View progress = activity.findViewById(R.id.widget_preview_progressbar);
        // A 20-second real-time deadline. The render runs off the main thread, so the loop sleeps
        // 20 ms between idles instead of only advancing looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The progress bar going hidden is taken as the point where the render has delivered
            // its bitmap.
            if (progress.getVisibility() != View.VISIBLE) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("the widget preview was not redrawn");
    }
}
