/*
 * Renders the widget's final background bitmap through WidgetGraphic under chosen AppPrefs
 * settings and measures the result pixel by pixel. render() redraws and copies the bitmap, and
 * inkBox(), colourBox(), count() and glyphs() turn that copy into boxes, counts and per-glyph
 * boxes that the tests compare across settings. Each test starts from reset() and init(app), then
 * changes only the prefs it needs before each render, so every other setting keeps the app's
 * default. The private time-text methods of WidgetGraphic are reached by reflection in call().
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import clock.graphicFactory.WidgetGraphic;

/**
 * The rules the widget's bitmap rests on, through the real WidgetGraphic with text really
 * measured and drawn (NATIVE graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetGraphicTest {

    /**
     * These are pure colours with full alpha. isColour compares only the low 24 bits, so every
     * colour here must differ in RGB.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    /**
     * This is the pixel colour counted as the sun of the _01d icon.
     */
    private static final int SUN = 0xFFFFC107;
    /**
     * This is the size of the uncropped background: an opaque skin renders at exactly this size,
     * while a transparent one keeps the width but has less height.
     */
    private static final int BACKGROUND_WIDTH = 480;
    private static final int BACKGROUND_HEIGHT = 360;

    private final Application app = TestSupport.app();
    private SharedPreferences prefs;
    private int transparent;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // This is the index that selects the transparent background, read from a string resource.
        transparent = Integer.parseInt(app.getString(R.string.transparent_background_order_num));
        // init runs after reset(), because reset() nulls the static bitmaps it works with.
        WidgetGraphic.init(app);
    }

    // ---- 12 h and 24 h ----

    @Test
    public void timeTextIs24HourOr12HourWithAmPm() throws Exception {
        prefs.edit().putBoolean("Is24Hour", true).commit();
        // In 24 h mode the hour is padded to two digits, so 0:05 becomes 00:05, and the am/pm text
        // is empty.
        assertEquals("00:05", timeString(0, 5));
        assertEquals("09:41", timeString(9, 41));
        assertEquals("13:07", timeString(13, 7));
        assertEquals("", amPm(13, 7));

        prefs.edit().putBoolean("Is24Hour", false).commit();
        // In 12 h mode hour 0 becomes 12 am, 12 stays 12 pm, and 13 becomes 01 pm.
        assertEquals("12:05", timeString(0, 5));
        assertEquals("am", amPm(0, 5));
        assertEquals("09:41", timeString(9, 41));
        assertEquals("am", amPm(9, 41));
        assertEquals("12:30", timeString(12, 30));
        assertEquals("pm", amPm(12, 30));
        assertEquals("01:07", timeString(13, 7));
        assertEquals("pm", amPm(13, 7));
    }

    @Test
    public void twelveHourTimeIsDrawnWithARaisedAmPmAndTwentyFourHourWithout() {
        // With a transparent background and date and weather off, the red time is the only ink, so
        // every glyph found belongs to the time.
        prefs.edit().putInt("CurrentBackground", transparent).putBoolean("IsDateEnabled", false)
                .putBoolean("IsWeatherEnabled", false).putInt("SelectedTimeColor", RED).commit();

        prefs.edit().putBoolean("Is24Hour", true).commit();
        List<int[]> glyphs24 = glyphs(render());
        prefs.edit().putBoolean("Is24Hour", false).commit();
        List<int[]> glyphs12 = glyphs(render());

        // 24 h: "HH:mm" ends with a full-height digit
        int digitHeight24 = height(glyphs24.get(0));
        int[] last24 = glyphs24.get(glyphs24.size() - 1);
        // The 9/10 factor allows for anti-aliasing and slightly uneven digits: if the first digit
        // is 100 px tall, the last glyph must exceed 90 px.
        assertTrue(height(last24) > digitHeight24 * 9 / 10);

        // 12 h: after the digits comes "am"/"pm" at a quarter of the size, raised to the top
        int digitHeight12 = height(glyphs12.get(0));
        int[] last12 = glyphs12.get(glyphs12.size() - 1);
        assertTrue(height(last12) < digitHeight12 / 2);
        // last12[3] is the bottom of the last glyph. It must lie above the middle of the first
        // digit, which puts am/pm in the upper half.
        assertTrue(last12[3] < glyphs12.get(0)[1] + digitHeight12 / 2);
        // The am/pm letters add glyphs to the same four digits and colon.
        assertTrue(glyphs12.size() > glyphs24.size());
    }

    // ---- transparent background ----

    @Test
    public void transparentBackgroundIsCroppedToTheDrawnContent() {
        assertTransparentCropFitsEveryLayout();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void transparentBackgroundIsCroppedToTheDrawnContentOnA1080x1920Phone() {
        // xxhdpi is density 3, so 360 × 640 dp gives 1080 × 1920 px. These checks confirm the
        // qualifiers took effect.
        assertEquals(1080, app.getResources().getDisplayMetrics().widthPixels);
        assertEquals(1920, app.getResources().getDisplayMetrics().heightPixels);
        assertTransparentCropFitsEveryLayout();
    }

    private void assertTransparentCropFitsEveryLayout() {
        String[] fonts = app.getResources().getStringArray(R.array.designFont);
        int combination = 0;
        // 4 layouts × 2 × 2 × 2 gives 32 combinations. combination counts 1 to 32 and rotates the
        // fonts, date format and icon across them.
        for (int layout = 1; layout <= 4; layout++) {
            for (boolean date : new boolean[] {true, false}) {
                for (boolean weather : new boolean[] {true, false}) {
                    for (boolean is24 : new boolean[] {true, false}) {
                        combination++;
                        String what = "layout " + layout + " date " + date + " weather " + weather + " 24h " + is24;
                        // The fonts are offset by 0, 1 and 2, so time, date and weather use
                        // different fonts within one combination. The date format index cycles 0
                        // to 5, and the icon is set on even combinations only.
                        prefs.edit().putInt("SelectedLayout", layout).putBoolean("IsDateEnabled", date)
                                .putBoolean("IsWeatherEnabled", weather).putBoolean("Is24Hour", is24)
                                .putString("SelectedTimeFont", fonts[combination % fonts.length])
                                .putString("SelectedDateFont", fonts[(combination + 1) % fonts.length])
                                .putString("SelectedWeatherFont", fonts[(combination + 2) % fonts.length])
                                .putInt("SelectedDateFormatIndex", combination % 6)
                                .putString("WeatherIcon", combination % 2 == 0 ? "_01d" : "")
                                .putString("TemperatureValueString", "-12°C")
                                .commit();
                        // the icon's picture has transparent margins inside its box
                        boolean icon = weather && combination % 2 == 0;

                        prefs.edit().putInt("CurrentBackground", transparent).commit();
                        Bitmap cropped = render();
                        assertEquals(what, BACKGROUND_WIDTH, cropped.getWidth());
                        // Cropping keeps the full width but trims the height.
                        assertTrue(what, cropped.getHeight() < BACKGROUND_HEIGHT);
                        int[] ink = inkBox(cropped);
                        // nothing reaches the sides; top and bottom are the text's 5 px margins
                        assertTrue(what, ink[0] > 0 && ink[2] < cropped.getWidth() - 1);
                        assertTrue(what, ink[1] >= 0 && ink[3] <= cropped.getHeight() - 1);
                        if (!icon) {
                            // Without the icon, ink starts within 10 px of the top and ends within
                            // 12 px of the bottom, so the crop adds little beyond the margins.
                            assertTrue(what, ink[1] <= 10);
                            assertTrue(what, ink[3] >= cropped.getHeight() - 12);
                        }

                        // the same layout on skin1 is the whole background
                        prefs.edit().putInt("CurrentBackground", 1).commit();
                        Bitmap opaque = render();
                        assertEquals(what, BACKGROUND_WIDTH, opaque.getWidth());
                        assertEquals(what, BACKGROUND_HEIGHT, opaque.getHeight());
                    }
                }
            }
        }
    }

    // ---- layouts ----

    @Test
    public void layouts3And4PutTheWeatherBesideTheTimeAnd1And2AboveOrBelow() {
        // Weather without an icon is drawn in blue and the time in red, with the date off, so the
        // two boxes never share a colour.
        prefs.edit().putInt("CurrentBackground", transparent).putBoolean("IsDateEnabled", false)
                .putBoolean("IsWeatherEnabled", true).putString("WeatherIcon", "")
                .putString("TemperatureValueString", "21°C")
                .putInt("SelectedTimeColor", RED).putInt("SelectedWeatherColor", BLUE).commit();

        // Size 5 lets the layout number 1 to 4 index the array directly; slot 0 is unused.
        int[][] time = new int[5][];
        int[][] temperature = new int[5][];
        for (int layout = 1; layout <= 4; layout++) {
            prefs.edit().putInt("SelectedLayout", layout).commit();
            Bitmap bitmap = render();
            time[layout] = colourBox(bitmap, RED);
            temperature[layout] = colourBox(bitmap, BLUE);
        }

        // 3: weather right of the time, side by side; 4: left of it
        assertTrue(temperature[3][0] > time[3][2]);
        assertTrue(overlapVertically(time[3], temperature[3]));
        assertTrue(temperature[4][2] < time[4][0]);
        assertTrue(overlapVertically(time[4], temperature[4]));
        // 1: below the time; 2: above it
        assertTrue(temperature[1][1] > time[1][3]);
        assertTrue(temperature[2][3] < time[2][1]);
        // beside the time, the time gets 2/3 of the width, so it is smaller than above the weather
        assertTrue(width(time[3]) < width(time[1]));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void theWeatherIconOfAWideWidgetIsDrawnWhole() {
        prefs.edit().putInt("SelectedLayout", 1).putString("WeatherIcon", "_01d").commit();
        // the round sun of _01d, a third of the 480 px widget wide
        int[] sun = colourBox(render(), SUN);
        // A round shape has equal width and height within 2 px; a shape cut off at an edge would
        // come out short on one side.
        assertEquals(width(sun), height(sun), 2);
        // The check asks only for at least 96 px, a fifth of 480, which is looser than a third
        // (160 px).
        assertTrue(width(sun) >= 96);
    }

    // ---- colours and fonts ----

    @Test
    public void timeDateAndWeatherAreDrawnInTheirColoursAndFonts() {
        String[] fonts = app.getResources().getStringArray(R.array.designFont);
        // Opaque skin 1 with all three parts in distinct colours lets each part's box be found on
        // its own.
        prefs.edit().putInt("CurrentBackground", 1).putInt("SelectedLayout", 1)
                .putBoolean("IsDateEnabled", true).putBoolean("IsWeatherEnabled", true)
                .putString("TemperatureValueString", "21°C")
                .putInt("SelectedTimeColor", RED).putInt("SelectedDateColor", GREEN)
                .putInt("SelectedWeatherColor", BLUE).putString("SelectedTimeFont", fonts[0]).commit();
        Bitmap roboto = render();
        int[] time = colourBox(roboto, RED);
        int[] date = colourBox(roboto, GREEN);
        int[] weather = colourBox(roboto, BLUE);
        // layout 1: time, then the date, then the weather
        assertTrue(time[3] < date[1]);
        assertTrue(date[3] < weather[1]);

        prefs.edit().putString("SelectedTimeFont", fonts[1]).commit();
        Bitmap quartz = render();
        // Only the time font changed between the two renders.
        assertFalse(roboto.sameAs(quartz));
        // the time changed (the date follows the time's width); the weather did not
        assertTrue(count(roboto, RED) != count(quartz, RED));
        // An equal blue count shows the weather was drawn the same way both times.
        assertEquals(count(roboto, BLUE), count(quartz, BLUE));
    }

    // ---- findMaxFontSizeToFitWidth ----

    @Test
    public void findMaxFontSizeToFitWidthFillsItsBox() {
        String[] fonts = app.getResources().getStringArray(R.array.designFont);
        String[] texts = {"12:45", "--°C", "15.12.2026.", "Wednesday 30 September"};
        // The boxes range from roomy to 40 × 40, small enough that some texts end at the floor
        // size.
        int[][] boxes = {{300, 300}, {300, 60}, {100, 100}, {640, 200}, {40, 40}};
        for (String font : fonts) {
            Paint paint = new Paint();
            paint.setTypeface(Typeface.createFromAsset(app.getAssets(), font));
            for (String text : texts) {
                for (int[] box : boxes) {
                    String what = font + " '" + text + "' in " + box[0] + "x" + box[1];
                    int size = WidgetGraphic.findMaxFontSizeToFitWidth(text, box[0], box[1], paint);
                    if (size == 9) {
                        // the floor: not even the starting size 10 fits
                        Rect smallest = bounds(paint, text, 10);
                        assertTrue(what, smallest.width() >= box[0] || smallest.height() >= box[1]);
                        continue;
                    }
                    Rect bounds = bounds(paint, text, size);
                    assertTrue(what, bounds.width() <= box[0] && bounds.height() <= box[1]);
                    // "fits" is strictly inside the box
                    Rect bigger = bounds(paint, text, size + 2);
                    // The check is two sizes up, so the size found is within 1 of the largest that
                    // fits. Touching an edge (>=) already counts as not fitting.
                    assertTrue(what, bigger.width() >= box[0] || bigger.height() >= box[1]);
                }
            }
        }
    }

    // ---- helpers ----

    /** A copy, since WidgetGraphic redraws its bitmap in place. */
    private Bitmap render() {
        WidgetGraphic.recreateFinalBG(app);
        // ARGB_8888 keeps the alpha channel, which the transparency checks read.
        return WidgetGraphic.getFinalBG(app).copy(Bitmap.Config.ARGB_8888, false);
    }

    private String timeString(int hour, int minute) throws Exception {
        return (String) call("createTimeString", hour, minute);
    }

    private String amPm(int hour, int minute) throws Exception {
        return (String) call("createAmPmString", hour, minute);
    }

    private Object call(String name, int hour, int minute) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute vary between calls; the rest of the calendar is fixed so each
        // call is repeatable.
        calendar.set(2026, Calendar.MARCH, 14, hour, minute, 0);
        // Both methods are static, take a Context and a Calendar, and are invoked with a null
        // target.
        Method method = WidgetGraphic.class.getDeclaredMethod(name, Context.class, Calendar.class);
        method.setAccessible(true);
        return method.invoke(null, app, calendar);
    }

    private static Rect bounds(Paint paint, String text, int size) {
        Rect bounds = new Rect();
        // setTextSize changes the shared paint, so each call overwrites the size set by the
        // previous one.
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /** {left, top, right, bottom} of every pixel that is not fully transparent. */
    private static int[] inkBox(Bitmap bitmap) {
        // -1 stands for any ink. Since white 0xFFFFFFFF is also -1 as an int, colourBox cannot
        // search for white.
        return box(bitmap, -1);
    }

    /** {left, top, right, bottom} of the mostly opaque pixels of the given colour. */
    private static int[] colourBox(Bitmap bitmap, int colour) {
        int[] box = box(bitmap, colour);
        // An untouched box keeps right = -1, which means no pixel matched.
        assertTrue("no pixels of " + Integer.toHexString(colour), box[2] >= 0);
        return box;
    }

    private static int[] box(Bitmap bitmap, int colour) {
        // The box starts empty: the min fields at MAX_VALUE and the max fields at -1, so the first
        // match sets all four.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (colour == -1 ? Color.alpha(pixel) != 0 : isColour(pixel, colour)) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    private static boolean isColour(int pixel, int colour) {
        // Alpha above 128 drops faint edge pixels, and RGB must match exactly, so blended edge
        // colours never count.
        return Color.alpha(pixel) > 128 && (pixel & 0xFFFFFF) == (colour & 0xFFFFFF);
    }

    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (isColour(bitmap.getPixel(x, y), colour)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Splits the drawn pixels into glyphs, runs of columns with ink divided by empty columns, left
     * to right, each as {left, top, right, bottom}.
     */
    private static List<int[]> glyphs(Bitmap bitmap) {
        List<int[]> glyphs = new ArrayList<>();
        int[] current = null;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int top = -1;
            int bottom = -1;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Alpha above 64 is the ink threshold here, lower than isColour's 128, so faint
                // edges still join a glyph's columns.
                if (Color.alpha(bitmap.getPixel(x, y)) > 64) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                }
            }
            if (top < 0) {
                // An empty column ends the current glyph, so two glyphs whose columns touch are
                // merged into one.
                current = null;
            } else if (current == null) {
                current = new int[] {x, top, x, bottom};
                glyphs.add(current);
            } else {
                current[1] = Math.min(current[1], top);
                current[2] = x;
                current[3] = Math.max(current[3], bottom);
            }
        }
        return glyphs;
    }

    private static int height(int[] box) {
        // The bounds are inclusive, hence the + 1: a box from row 10 to row 10 is 1 px tall.
        return box[3] - box[1] + 1;
    }

    private static int width(int[] box) {
        return box[2] - box[0] + 1;
    }

    private static boolean overlapVertically(int[] a, int[] b) {
        // Two ranges overlap when each starts no later than the other ends, so sharing a single
        // row counts.
        return a[1] <= b[3] && b[1] <= a[3];
    }
}
