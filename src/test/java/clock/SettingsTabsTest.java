/*
 * Exercises the settings tabs end to end. Each test launches MainActivity with a widget placed and
 * waits for the preview render to finish. It then taps real views and drives dialogs through their
 * buttons. Results are read back from the "AppPrefs" preferences, the on-screen labels, and a
 * pixel comparison of the preview bitmap. Most checks follow one pattern: copy the preview, act,
 * idle the main looper, then compare. Dialog contents are found by walking the dialog's view tree
 * for RelativeLayouts that hold a RadioButton and for SeekBars. The activity, pager and prefs
 * fields are set afresh in setUp.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import clock.activities.MainActivity;
import clock.adapters.PagerAdapter;
import clock.customComponents.ColorPickerDialog;

/**
 * The Alarm, Layouts, Time and Date tabs, driven through MainActivity's pager
 * and the real fragments, and the rules they keep.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTabsTest {

    /**
     * Pager positions of the tabs; the activity opens on BACKGROUNDS, position 2.
     */
    private static final int ALARM = 0, LAYOUTS = 1, BACKGROUNDS = 2, TIME = 3, DATE = 4;

    private MainActivity activity;
    private ViewPager pager;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.placeWidget();
        activity = TestSupport.launchMain();
        pager = activity.findViewById(R.id.pager);
        // The tabs write to this private preferences file, and every key asserted below is read
        // from it.
        prefs = TestSupport.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // Waiting here means a test's first previewCopy sees a finished render rather than a
        // partly drawn one.
        waitForPreview();
    }

    // ---------- Alarm ----------

    @Test
    public void alarmTabHandsTheAlarmToTheClockAppAndTheButtonReadsExit() {
        Button setAllBtn = activity.findViewById(R.id.setAllBtn);
        // Before any tab change, the pager is on BACKGROUNDS and the shared button reads "Set
        // all".
        assertEquals(BACKGROUNDS, pager.getCurrentItem());
        assertEquals("Set all", setAllBtn.getText().toString());

        showTab(ALARM);
        assertEquals("Exit", setAllBtn.getText().toString());

        // The scale comes from the measured container: finite, positive, the same on both axes.
        View alarmView = adapter().alarmFragment.getView();
        TimePicker picker = alarmView.findViewById(R.id.alarmTimePicker);
        assertTrue(picker.getScaleX() > 0 && !Float.isInfinite(picker.getScaleX()) && !Float.isNaN(picker.getScaleX()));
        assertEquals(picker.getScaleX(), picker.getScaleY(), 0f);
        assertTrue(alarmView.getWidth() > 0 && alarmView.getHeight() > 0);
        assertTrue(picker.getWidth() > 0 && picker.getHeight() > 0);
        // The picker is in 24-hour mode, so setHour(7) means 07:00 with no AM/PM ambiguity.
        assertTrue(picker.is24HourView());

        picker.setHour(7);
        picker.setMinute(45);
        ((EditText) alarmView.findViewById(R.id.alarmEditText)).setText("Wake up");
        // Starts recorded during launch are dropped, so the next read below is the alarm intent.
        drainStartedActivities();
        alarmView.findViewById(R.id.alarmBtn).performClick();
        idle();

        Intent alarm = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertNotNull(alarm);
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        // A default of -1 makes a missing extra fail, instead of matching a real hour or minute of
        // 0.
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Wake up", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));

        showTab(LAYOUTS);
        assertEquals("Set all", setAllBtn.getText().toString());
        showTab(ALARM);
        assertEquals("Exit", setAllBtn.getText().toString());
    }

    // ---------- Layouts ----------

    @Test
    public void layoutsTabStoresTheTappedLayoutMovesTheOutlineAndRedrawsThePreview() {
        showTab(LAYOUTS);
        View root = adapter().layoutsFragment.getView();
        // Index 0 is left null so examples[i] lines up with layout number i, from 1 to 4, the same
        // number stored under "SelectedLayout".
        ImageView[] examples = {null,
                root.findViewById(R.id.exampleLayout1), root.findViewById(R.id.exampleLayout2),
                root.findViewById(R.id.exampleLayout3), root.findViewById(R.id.exampleLayout4)};
        for (int i = 1; i <= 4; i++) {
            assertEquals(View.VISIBLE, examples[i].getVisibility());
            assertNotNull(examples[i].getDrawable());
        }
        // With nothing tapped yet, layout 1 carries the outline.
        assertOutlined(examples, 1);
        Bitmap before = previewCopy();

        examples[3].performClick();
        idle();

        // A default of 0 lies outside 1 to 4, so an unwritten key fails the check.
        assertEquals(3, prefs.getInt("SelectedLayout", 0));
        assertOutlined(examples, 3);
        assertPreviewChangedFrom(before);

        // A new baseline is taken before each tap, so each comparison measures only the latest
        // change.
        before = previewCopy();
        examples[2].performClick();
        idle();
        assertEquals(2, prefs.getInt("SelectedLayout", 0));
        assertOutlined(examples, 2);
        assertPreviewChangedFrom(before);
    }

    // ---------- Time ----------

    @Test
    public void timeTabStylesTheTime() {
        showTab(TIME);
        View root = adapter().timeSettingsFragment.getView();

        // Font: the picker lists the allowed fonts; a row tap stores the font and redraws.
        Typeface previewFontBefore = ((TextView) root.findViewById(R.id.selectTimeFontPreview)).getTypeface();
        Bitmap before = previewCopy();
        root.findViewById(R.id.selectTimeFont).performClick();
        idle();
        AlertDialog fontDialog = latestDialog(AlertDialog.class);
        List<RelativeLayout> rows = fontRows(fontDialog);
        assertEquals(4, rows.size());
        // The last of the four rows is tapped; the check below shows that it stores the bold
        // condensed serif font file.
        rows.get(rows.size() - 1).performClick();
        idle();
        assertEquals("fonts/SerifCondensed-Bold.ttf", prefs.getString("SelectedTimeFont", ""));
        // Exactly one radio button is checked: the tapped row's, not the first row's.
        assertTrue(isChecked(rows.get(rows.size() - 1)));
        assertFalse(isChecked(rows.get(0)));
        assertPreviewChangedFrom(before);

        // Only one picker at a time: the colour row does nothing while the font picker shows.
        root.findViewById(R.id.selectTimeColor).performClick();
        idle();
        // The latest dialog is still the font picker, so the colour tap opened nothing new.
        assertSame(fontDialog, ShadowDialog.getLatestDialog());
        pressButton(fontDialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(fontDialog.isShowing());
        // Once OK is pressed, the font preview label has a different typeface object than before
        // the change.
        assertNotSame(previewFontBefore, ((TextView) root.findViewById(R.id.selectTimeFontPreview)).getTypeface());

        // Colour: stored on OK, the swatch and the preview follow.
        before = previewCopy();
        root.findViewById(R.id.selectTimeColor).performClick();
        idle();
        ColorPickerDialog colorDialog = latestDialog(ColorPickerDialog.class);
        // An alpha of 200 makes sure the alpha slider is carried through, not just red, green and
        // blue.
        int picked = Color.argb(200, 10, 120, 240);
        pickColor(colorDialog, picked);
        pressButton(colorDialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(colorDialog.isShowing());
        assertEquals(picked, prefs.getInt("SelectedTimeColor", 0));
        assertEquals(picked, swatchColor(root, R.id.selectTimeColorPreview));
        assertPreviewChangedFrom(before);

        // 12/24 h: flips the stored format and the label. The preview is checked on the flip
        // back to 24 h: before anything is stored the widget follows the system setting, 12 h
        // in this en-US host, while the tab reads an unset preference as 24 h.
        TextView label = root.findViewById(R.id.selected24Hour);
        assertEquals("24h", label.getText().toString());
        root.findViewById(R.id.select24Hour).performClick();
        idle();
        // The default of true means a false reading can only come from a stored false.
        assertFalse(prefs.getBoolean("Is24Hour", true));
        assertEquals("12h", label.getText().toString());
        before = previewCopy();
        root.findViewById(R.id.selected24Hour).performClick();
        idle();
        // The default is now false, so a true reading proves true was written back.
        assertTrue(prefs.getBoolean("Is24Hour", false));
        assertEquals("24h", label.getText().toString());
        assertPreviewChangedFrom(before);
    }

    // ---------- Date ----------

    @Test
    public void dateTabStylesTheDate() {
        showTab(DATE);
        View root = adapter().dateSettingsFragment.getView();

        // Font
        Bitmap before = previewCopy();
        root.findViewById(R.id.selectDateFont).performClick();
        idle();
        AlertDialog fontDialog = latestDialog(AlertDialog.class);
        List<RelativeLayout> rows = fontRows(fontDialog);
        assertEquals(4, rows.size());
        rows.get(rows.size() - 1).performClick();
        idle();
        assertEquals("fonts/SerifCondensed-Bold.ttf", prefs.getString("SelectedDateFont", ""));
        pressButton(fontDialog, AlertDialog.BUTTON_POSITIVE);
        assertPreviewChangedFrom(before);

        // Colour
        before = previewCopy();
        // Here the picker is opened through the swatch rather than the label, so both targets are
        // covered.
        root.findViewById(R.id.selectDateColorPreview).performClick();
        idle();
        ColorPickerDialog colorDialog = latestDialog(ColorPickerDialog.class);
        int picked = Color.argb(255, 250, 40, 40);
        pickColor(colorDialog, picked);
        pressButton(colorDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(picked, prefs.getInt("SelectedDateColor", 0));
        assertEquals(picked, swatchColor(root, R.id.selectDateColorPreview));
        assertPreviewChangedFrom(before);

        // Size: the label on the screen follows through ACTION_UPDATE_DATE_SIZE_TEXT.
        TextView sizeLabel = activity.findViewById(R.id.selectDateRelativeSizePreview);
        assertEquals("Large", sizeLabel.getText().toString());
        before = previewCopy();
        root.findViewById(R.id.selectDateRelativeSize).performClick();
        idle();
        // A single tap flips the label from "Large" to "Small".
        assertEquals("Small", sizeLabel.getText().toString());
        assertPreviewChangedFrom(before);

        // Format list: stores the index; the preview shows today's date in it.
        before = previewCopy();
        root.findViewById(R.id.selectDateFormat).performClick();
        idle();
        AlertDialog formatDialog = latestDialog(AlertDialog.class);
        ListView list = formatDialog.findViewById(R.id.all_date_formats);
        String[] formats = activity.getResources().getStringArray(R.array.dateFormat);
        assertEquals(formats.length, list.getAdapter().getCount());
        // The list shows each pattern applied to today's date; item 2 must equal DateFormat.format
        // applied to formats[2].
        assertEquals(DateFormat.format(formats[2], new Date()).toString(), list.getAdapter().getItem(2));
        // The child view, position and id are passed the same way the ListView's own click
        // handling passes them.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        idle();
        // A default of -1 is not a valid index, so an unset key fails.
        assertEquals(2, prefs.getInt("SelectedDateFormatIndex", -1));
        pressButton(formatDialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(formatDialog.isShowing());
        assertEquals(DateFormat.format(formats[2], new Date()).toString(),
                ((TextView) root.findViewById(R.id.selectedDateFormatPreview)).getText().toString());
        assertPreviewChangedFrom(before);

        // On/off: stored, and the preview drops the date.
        before = previewCopy();
        root.findViewById(R.id.toggleDateContainer).performClick();
        idle();
        // The default of true means only a stored false passes.
        assertFalse(prefs.getBoolean("IsDateEnabled", true));
        assertPreviewChangedFrom(before);
    }

    // ---------- Rules ----------

    @Test
    public void colourPickerKeepsTheOldColourOnCancel() {
        showTab(TIME);
        View root = adapter().timeSettingsFragment.getView();
        // An opaque colour is stored first, giving the cancel step a known value to keep.
        int old = Color.argb(255, 0, 200, 100);
        root.findViewById(R.id.selectTimeColor).performClick();
        idle();
        ColorPickerDialog first = latestDialog(ColorPickerDialog.class);
        pickColor(first, old);
        pressButton(first, AlertDialog.BUTTON_POSITIVE);
        assertEquals(old, prefs.getInt("SelectedTimeColor", 0));

        root.findViewById(R.id.selectTimeColorPreview).performClick();
        idle();
        ColorPickerDialog dialog = latestDialog(ColorPickerDialog.class);
        // Each open builds a new dialog instance rather than reusing the first one.
        assertNotSame(first, dialog);
        // The new dialog starts from the stored colour.
        assertEquals(old, dialog.getColor());
        // A half-transparent colour is set on the sliders, then thrown away with the negative
        // button.
        pickColor(dialog, Color.argb(128, 1, 2, 3));
        pressButton(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        assertEquals(old, prefs.getInt("SelectedTimeColor", 0));
        assertEquals(old, swatchColor(root, R.id.selectTimeColorPreview));

        // A picker opens again after Cancel, and starts from the kept colour.
        root.findViewById(R.id.selectTimeColorLayout).performClick();
        idle();
        ColorPickerDialog again = latestDialog(ColorPickerDialog.class);
        assertNotSame(dialog, again);
        assertEquals(old, again.getColor());
    }

    @Test
    public void eachTabLeavesOutItsFonts() {
        // The full designFont array; each tab must list all of it except one font.
        List<String> all = Arrays.asList(activity.getResources().getStringArray(R.array.designFont));

        showTab(TIME);
        // Comparing sets ignores order. If two rows stored the same font, the set would shrink and
        // fail the comparison.
        Set<String> timeFonts = listedFonts(adapter().timeSettingsFragment.getView(), R.id.selectTimeFont, "SelectedTimeFont");
        Set<String> expected = new LinkedHashSet<>(all);
        expected.remove("fonts/MotorwerkOblique.ttf");
        assertEquals(expected, timeFonts);

        showTab(DATE);
        Set<String> dateFonts = listedFonts(adapter().dateSettingsFragment.getView(), R.id.selectDateFont, "SelectedDateFont");
        expected = new LinkedHashSet<>(all);
        expected.remove("fonts/QuartzMS.ttf");
        assertEquals(expected, dateFonts);
    }

    @Test
    public void dateRowsDoNothingWhileTheDateIsOff() {
        showTab(DATE);
        View root = adapter().dateSettingsFragment.getView();
        // The labels of the four date rows, whose text colour shows whether each row is on or off.
        int[] rowLabels = {R.id.selectDateFont, R.id.selectDateColor, R.id.selectDateRelativeSize, R.id.selectDateFormat};

        root.findViewById(R.id.toggleDateContainer).performClick();
        idle();
        assertFalse(prefs.getBoolean("IsDateEnabled", true));
        assertFalse(((android.widget.CheckBox) root.findViewById(R.id.toggleDate)).isChecked());
        for (int id : rowLabels) {
            // While the date is off, every row label is drawn in DKGRAY.
            assertEquals(Color.DKGRAY, ((TextView) root.findViewById(id)).getCurrentTextColor());
        }

        // Every tap target of each row is listed: the label, the preview and the surrounding
        // layout or container.
        int[] clickable = {R.id.selectDateFont, R.id.selectDateFontPreview, R.id.selectDateFontLayout,
                R.id.selectDateColor, R.id.selectDateColorPreview, R.id.selectDateColorLayout,
                R.id.selectDateRelativeSize, R.id.selectDateRelativeSizePreview, R.id.selectDateRelativeSizeLayout,
                R.id.selectDateFormat, R.id.selectedDateFormatPreview, R.id.selectDateFormatContainer};
        for (int id : clickable) {
            root.findViewById(id).performClick();
            idle();
        }
        // No dialog has opened during this test, so a null result means none of the twelve taps
        // opened one.
        assertNull(ShadowDialog.getLatestDialog());
        // The size key is never written, so the size toggle did nothing.
        assertFalse(prefs.contains("SelectedDateToTimeWidth"));
        assertEquals("Large", ((TextView) activity.findViewById(R.id.selectDateRelativeSizePreview)).getText().toString());

        // Back on: the rows are white and open their dialogs again.
        root.findViewById(R.id.toggleDateContainer).performClick();
        idle();
        assertTrue(prefs.getBoolean("IsDateEnabled", false));
        for (int id : rowLabels) {
            // Once the date is back on, the row labels return to WHITE.
            assertEquals(Color.WHITE, ((TextView) root.findViewById(id)).getCurrentTextColor());
        }
        root.findViewById(R.id.selectDateFormat).performClick();
        idle();
        assertTrue(latestDialog(AlertDialog.class).isShowing());
    }

    @Test
    public void largeSmallFlipsTheStoredRatio() {
        showTab(DATE);
        View root = adapter().dateSettingsFragment.getView();
        TextView sizeLabel = activity.findViewById(R.id.selectDateRelativeSizePreview);

        root.findViewById(R.id.selectDateRelativeSizePreview).performClick();
        idle();
        // Small stores a ratio of two thirds, which is checked with a tiny tolerance because of
        // float rounding.
        assertEquals(2f / 3f, prefs.getFloat("SelectedDateToTimeWidth", -1f), 1e-6f);
        assertEquals("Small", sizeLabel.getText().toString());

        root.findViewById(R.id.selectDateRelativeSizeLayout).performClick();
        idle();
        // Large stores exactly 1, so no tolerance is needed.
        assertEquals(1f, prefs.getFloat("SelectedDateToTimeWidth", -1f), 0f);
        assertEquals("Large", sizeLabel.getText().toString());
    }

    // ---------- helpers ----------

    private PagerAdapter adapter() {
        // Cast to the app's PagerAdapter so the tests can reach its fragment fields.
        return (PagerAdapter) pager.getAdapter();
    }

    private void showTab(int position) {
        pager.setCurrentItem(position);
        // Advancing one second of looper time lets the page change and fragment creation settle;
        // the assertion then confirms the pager landed on the requested position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(position, pager.getCurrentItem());
    }

    private static void idle() {
        // Runs only the tasks that are due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drainStartedActivities() {
        // Each call removes one recorded start; the loop ends when the queue is empty.
        while (shadowOf(TestSupport.app()).getNextStartedActivity() != null) {
            // drop what was started before
        }
    }

    /**
     * Runs the main looper until the preview render (an AsyncTask on a real thread) is done.
     */
    private void waitForPreview() {
        // The progress bar stays visible while a render is in progress.
        View progress = activity.findViewById(R.id.widget_preview_progressbar);
        idle();
        // The loop sleeps 25 ms at a time for at most 400 rounds, a cap of about 10 seconds in
        // total. It idles after each sleep so the completion posted back to the main looper can
        // run and hide the bar.
        for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the test fails at once instead of waiting
                // further.
                throw new IllegalStateException(e);
            }
            idle();
        }
        assertTrue("the preview render did not finish", progress.getVisibility() != View.VISIBLE);
    }

    /**
     * A copy of the preview, which the app redraws in place.
     */
    private Bitmap previewCopy() {
        waitForPreview();
        ImageView preview = activity.findViewById(R.id.widget_preview_background);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The copy is immutable and has the same config, so a later sameAs compares this snapshot
        // with pixels drawn afterwards.
        return shown.copy(shown.getConfig(), false);
    }

    private void assertPreviewChangedFrom(Bitmap before) {
        Bitmap after = previewCopy();
        // sameAs compares size, config and every pixel; a true result means nothing was drawn
        // differently.
        assertFalse("the widget preview was not redrawn", before.sameAs(after));
    }

    /**
     * The outline is a background drawable, so only the selected example may have a background.
     */
    private static void assertOutlined(ImageView[] examples, int selected) {
        for (int i = 1; i <= 4; i++) {
            if (i == selected) {
                assertNotNull("example " + i + " should be outlined", examples[i].getBackground());
            } else {
                assertNull("example " + i + " should not be outlined", examples[i].getBackground());
            }
        }
    }

    private static <T extends Dialog> T latestDialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog opened", dialog);
        assertTrue(dialog.isShowing());
        // The class must match exactly, not by instanceof. Asking for AlertDialog therefore
        // rejects a ColorPickerDialog, which is also accepted as an AlertDialog by pressButton.
        assertEquals(type, dialog.getClass());
        return type.cast(dialog);
    }

    private static void pressButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling lets the button's click handler and the dismissal run before the caller checks
        // the results.
        idle();
    }

    /**
     * The font rows of the picker: the RelativeLayouts holding a RadioButton.
     */
    private static List<RelativeLayout> fontRows(Dialog dialog) {
        List<RelativeLayout> rows = new ArrayList<>();
        // The search starts at the decor view so it covers the whole dialog window, custom content
        // included.
        collectRows(dialog.getWindow().getDecorView(), rows);
        return rows;
    }

    private static void collectRows(View view, List<RelativeLayout> rows) {
        // A matching RelativeLayout is not searched further, so a layout nested inside a row is
        // never counted as a second row.
        if (view instanceof RelativeLayout && radioOf((RelativeLayout) view) != null) {
            rows.add((RelativeLayout) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }

    private static RadioButton radioOf(RelativeLayout row) {
        // Only direct children are checked, so a RadioButton nested deeper does not make a row.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof RadioButton) {
                return (RadioButton) row.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean isChecked(RelativeLayout row) {
        // radioOf is never null here, because rows only come from collectRows, which requires a
        // RadioButton.
        return radioOf(row).isChecked();
    }

    /**
     * Opens the tab's font picker, taps every row and collects the font each tap stores.
     */
    private Set<String> listedFonts(View root, int fontRowId, String key) {
        root.findViewById(fontRowId).performClick();
        idle();
        AlertDialog dialog = latestDialog(AlertDialog.class);
        Set<String> fonts = new LinkedHashSet<>();
        for (RelativeLayout row : fontRows(dialog)) {
            row.performClick();
            idle();
            // After each tap, the stored font is read back; the empty default only appears if the
            // tap wrote nothing.
            fonts.add(prefs.getString(key, ""));
        }
        pressButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        return fonts;
    }

    /**
     * Moves the A, R, G and B sliders (in that order in the dialog) to the colour.
     */
    private static void pickColor(ColorPickerDialog dialog, int color) {
        List<SeekBar> bars = new ArrayList<>();
        collectSeekBars(dialog.getWindow().getDecorView(), bars);
        // Exactly four sliders are expected; their order in the dialog gives which channel each
        // one sets.
        assertEquals(4, bars.size());
        // The alpha slider's row must be visible, so alpha can be picked in this dialog.
        assertEquals(View.VISIBLE, ((View) bars.get(0).getParent()).getVisibility());
        // Each slider gets one 0 to 255 channel. For example, argb(200, 10, 120, 240) sets the
        // sliders to 200, 10, 120 and 240.
        bars.get(0).setProgress(Color.alpha(color));
        bars.get(1).setProgress(Color.red(color));
        bars.get(2).setProgress(Color.green(color));
        bars.get(3).setProgress(Color.blue(color));
        // The dialog must combine the four slider values back into exactly the requested colour.
        assertEquals(color, dialog.getColor());
    }

    private static void collectSeekBars(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSeekBars(group.getChildAt(i), bars);
            }
        }
    }

    private static int swatchColor(View root, int id) {
        // The swatch background is a GradientDrawable, and the default colour of its
        // ColorStateList is the single colour it was filled with.
        GradientDrawable swatch = (GradientDrawable) root.findViewById(id).getBackground();
        return swatch.getColor().getDefaultColor();
    }
}
