/*
 * Checks that MainActivity's widget preview shows the very Bitmap WidgetGraphic holds, and that
 * preview-update broadcasts sent while a render is blocked lead to exactly one further render.
 * Renders run on AsyncTask threads, which the helpers find by scanning every thread's stack for a
 * named frame. Results posted to the main thread arrive only when its Robolectric looper is idled
 * by hand, so the tests alternate between waiting on threads and idling the looper.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import clock.activities.MainActivity;
import clock.graphicFactory.WidgetGraphic;

/**
 * The widget preview: MainActivity renders WidgetGraphic's bitmap off the main thread after each
 * ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND, one render at a time, merging the changes that arrive
 * meanwhile into one more render.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetPreviewTest {

    private MainActivity activity;
    /**
     * The tests read this bar's visibility as whether a render is still outstanding: VISIBLE while
     * one is queued or running, INVISIBLE after.
     */
    private View progress;
    private ImageView preview;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.placeWidget();
        activity = TestSupport.launchMain();
        progress = activity.findViewById(R.id.widget_preview_progressbar);
        preview = activity.findViewById(R.id.widget_preview_background);
        // Waits for the launch's render to post its result and hide the bar, then for the worker
        // to leave call(), so no setUp render is counted inside a test.
        idleUntil(() -> progress.getVisibility() == View.INVISIBLE);
        waitUntil(() -> !backgroundTaskRunning());
    }

    @Test
    public void previewShowsTheWidgetBitmap() {
        // assertSame, not pixel equality: the ImageView must hold the exact instance WidgetGraphic
        // keeps.
        assertSame(WidgetGraphic.getFinalBG(activity), shown());
        // This is the full 480 by 360 size; the transparent case below must come out shorter.
        assertEquals(480, shown().getWidth());
        assertEquals(360, shown().getHeight());
    }

    @Test
    public void changesDuringARenderAreMergedIntoOneMoreRender() throws Exception {
        // commit() writes synchronously, so the merged render reads the transparent setting, and
        // its output can be told from the first render's by height.
        int transparent = Integer.parseInt(activity.getString(R.string.transparent_background_order_num));
        activity.getSharedPreferences("AppPrefs", 0).edit().putInt("CurrentBackground", transparent).commit();

        // WidgetGraphic.recreateFinalBG is static synchronized: holding its lock holds the render.
        // Three changes while the first render is held: it is the only one running
        synchronized (WidgetGraphic.class) {
            for (int i = 0; i < 3; i++) {
                broadcastChange();
            }
            // The first render blocks on entering recreateFinalBG because this test holds the
            // class lock, so it counts as one thread inside.
            waitUntil(() -> threadsIn(WidgetGraphic.class.getName(), "recreateFinalBG") == 1);
            // The pause gives a second render time to start; still finding one thread shows that
            // the later changes were held back, not run alongside.
            Thread.sleep(200);
            assertEquals(1, threadsIn(WidgetGraphic.class.getName(), "recreateFinalBG"));
            assertEquals(View.VISIBLE, progress.getVisibility());
        }

        // its result reaches the preview and starts one more render, for the changes merged
        waitUntil(() -> !backgroundTaskRunning());
        // Delivers the first render's result; the bar stays VISIBLE because the merged render has
        // already started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());

        // after that one, none
        idleUntil(() -> progress.getVisibility() == View.INVISIBLE);
        // Pause and idle again so that a third render, if one were queued, would have started
        // before these checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!backgroundTaskRunning());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // the preview shows the widget's bitmap for the last settings: transparent, cropped
        assertSame(WidgetGraphic.getFinalBG(activity), shown());
        // A height below 360 shows the last render used the transparent setting committed before
        // the broadcasts.
        assertTrue(shown().getHeight() < 360);
    }

    private void broadcastChange() {
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_WIDGET_PREVIEW_BACKGROUND));
        // LocalBroadcastManager hands the intent to its receivers through a main-looper handler,
        // so idling is what runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    /** Threads now inside the method, running or waiting for a lock. */
    private static int threadsIn(String className, String method) {
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts once however many matching frames it has; the break moves on to
                // the next thread.
                if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** An AsyncTask doing its work or posting its result (AsyncTask's worker, AsyncTask$3.call). */
    private static boolean backgroundTaskRunning() {
        return threadsIn("android.os.AsyncTask$3", "call") > 0;
    }

    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds. */
    private static void idleUntil(Condition condition) throws Exception {
        waitUntil(() -> {
            // Idles before each check so that results posted from the worker are delivered between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            return condition.holds();
        });
    }

    /** Renders load three fonts each and can be slow on a busy machine: waits up to a minute. */
    private static void waitUntil(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        boolean holds;
        // Polls every 10 ms and stops once the condition holds or a minute has passed; holds keeps
        // the last result for the check after the loop.
        while (!(holds = condition.holds()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        if (!holds) {
            // what the threads were doing, for the report
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // Dumps every thread's state and stack before the assertion fails, to show where a
                // render was stuck.
                System.out.println(thread.getKey() + " " + thread.getKey().getState());
                for (StackTraceElement frame : thread.getValue()) {
                    System.out.println("    " + frame);
                }
            }
        }
        assertTrue(holds);
    }
}
