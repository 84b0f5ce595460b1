/*
 * Renders a clock widget's background image: a skin drawable with the current time, an optional
 * date, and optional temperature text and weather icon drawn on top in one of four arrangements
 * chosen from shared preferences. init must run first, because it stores the display scale, the
 * widget width in unscaled units, the height cap for text bitmaps and the preferences handle that
 * the rendering methods read. recreateFinalBG renders each piece into its own reused static bitmap
 * and records the drawn region of each in a Rect. It then positions those regions by their sizes
 * and copies them onto the background. getFinalBG returns either the full composite or, for the
 * transparent skin, a strip cropped to the drawn rows.
 */
package clock.graphicFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import clock.R;

import java.util.Calendar;
import java.util.Date;

public class WidgetGraphic {

	/**
	 * Divisor from findScale; widgetWidth is the shorter screen side divided by it.
	 */
	private static float scale;
	/**
	 * Width and height are sorted so that screenWidth is always the shorter side, whatever the
	 * orientation.
	 */
	private static int screenWidth;
	private static int screenHeight;

	/**
	 * Reused between renders: startBGBitmap holds the decoded skin, finalBGBitmap the composite,
	 * and finalBGTransparentBitmap the cropped strip for the transparent skin.
	 */
	private static Bitmap finalBGBitmap, startBGBitmap, finalBGTransparentBitmap;
	/**
	 * Each piece is drawn into its bitmap from the top-left, and the matching Rect below marks the
	 * part actually used.
	 */
	private static Bitmap timeBitmap, dateBitmap, temperatureBitmap, weatherIcon;
	/**
	 * Height of the time, date and temperature bitmaps, 30% of widgetWidth; for example, a
	 * widgetWidth of 360 gives 108.
	 */
	private static int maxHeightForBitmaps;
	private static int widgetWidth;
	private static SharedPreferences prefs;
	/**
	 * Minimum pixel size of the weather icon bitmap.
	 */
	private static final int WEATHER_WIDTH = 126;
	private static final int WEATHER_HEIGHT = 108;

	/**
	 * Reset to an empty rect on each render and filled only when the piece is drawn, so a disabled
	 * piece adds zero width and height to the layout.
	 */
	private static Rect dateRect, timeRect, temperatureRect, weatherRect;

	public static void init(Context context) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		scale = findScale(metrics);
		screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);

		// The minimum here equals screenWidth; for example, a 1080x1920 screen whose scale is 3.0
		// gives widgetWidth 360.
		widgetWidth = (int) (Math.min(screenWidth, screenHeight) / scale);
		maxHeightForBitmaps = widgetWidth * 3 / 10;
		
		prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Estimates the diagonal in inches as the pixel diagonal over densityDpi, and multiplies
	 * density by 2 above 9 inches and by 1.5 above 6 inches.
	 */
	private static float findScale(DisplayMetrics metrics) {

		float scale;

		double iWidth = metrics.widthPixels;
		double iHeight = metrics.heightPixels;
		double x = iWidth * iWidth;
		double y = iHeight * iHeight;
		double screenSize = Math.sqrt(x + y);
		// For example, 1080x1920 at 480 dpi gives about 2203 px / 480 ≈ 4.6 inches, so scale =
		// density; 1600x2560 at 320 dpi gives about 9.4 inches, so scale = 2 × density.
		double screenInches = (screenSize / metrics.densityDpi);

		if (screenInches > 9.0) {
			scale = metrics.density * 2;
		} else if (screenInches > 6.0) {
			scale = (float) (metrics.density * 1.5);
		} else {
			scale = metrics.density;
		}

		return scale;
	}

	public static Bitmap getFinalBG(Context context) {

		// The skin counts as transparent when the stored background number (default 1) equals the
		// number held in the transparent_background_order_num string.
		boolean isTransparent = (prefs.getInt("CurrentBackground", 1) == Integer.parseInt(context
				.getString(R.string.transparent_background_order_num)));
		if (isTransparent) {
			// This bitmap is assigned only by a recreateFinalBG call made while the transparent
			// skin was selected.
			return finalBGTransparentBitmap;
		} else {
			return finalBGBitmap;
		}
	}

	/**
	 * Synchronized because every step reads and overwrites the shared static bitmaps and Rects.
	 */
	public synchronized static void recreateFinalBG(Context context) {

		// Builds the drawable name from the stored background number; the default of 1 gives
		// "skin1".
		int resId = context.getResources().getIdentifier("skin" + prefs.getInt("CurrentBackground", 1), "drawable",
				context.getPackageName());
		// The first call decodes the skin and keeps a mutable ARGB_8888 copy, which a Canvas needs
		// in order to draw.
		if (startBGBitmap == null) {
			Bitmap selectedBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			startBGBitmap = Bitmap
					.createBitmap(selectedBitmap.getWidth(), selectedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			startBGBitmap = selectedBitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			// Later calls clear the kept bitmap and draw the chosen skin onto it, so the bitmap
			// keeps the size of the first skin decoded.
			startBGBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
			Canvas canvas = new Canvas(startBGBitmap);
			canvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(), resId), 0, 0, null);
		}

		// The composite is allocated once, at the skin size.
		if (finalBGBitmap == null) {
			finalBGBitmap = Bitmap.createBitmap(startBGBitmap.getWidth(), startBGBitmap.getHeight(),
					startBGBitmap.getConfig());
		}

		// Cleared on each render so that text from the previous render does not show through.
		finalBGBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
		Canvas canvas = new Canvas(finalBGBitmap);

		if (startBGBitmap != null) {
			canvas.drawBitmap(startBGBitmap, 0, 0, null);
		}

		boolean isDateVisible = prefs.getBoolean("IsDateEnabled", true);
		boolean useWeather = prefs.getBoolean("IsWeatherEnabled", true);
		int selectedLayout = prefs.getInt("SelectedLayout", 1);

		int timeBitmapWidth = widgetWidth;
		// Layouts 3 and 4 put the weather column beside the time, so the time gets two-thirds of
		// the width.
		if ((selectedLayout == 3 || selectedLayout == 4) && useWeather) {
			timeBitmapWidth = 2 * widgetWidth / 3;
		}
		// The order matters: the date width is derived from timeRect, which recreateTimeBitmap
		// sets.
		recreateTimeBitmap(context, timeBitmapWidth);
		recreateDateBitmap(context, timeRect.width());
		recreateTemperatureBitmap(context, selectedLayout, widgetWidth);
		recreateWeatherIcon(context, selectedLayout, widgetWidth);

		// Enumerate all bitmaps in layout
		int timeContainerWidth = 0;
		int dateContainerWidth = 0;
		int temperatureWidth = 0;
		int weatherWidth = 0;
		int timeContainerHeight = 0;
		int dateContainerHeight = 0;
		int temperatureHeight = 0;
		int weatherHeight = 0;

		// A piece's bitmap can still exist from an earlier render in which it was enabled; its
		// Rect is then empty, so it adds zero size.
		if (timeBitmap != null) {
			timeContainerWidth = timeRect.width();
			timeContainerHeight = timeRect.height();
		}

		if (dateBitmap != null) {
			dateContainerWidth = dateRect.width();
			dateContainerHeight = dateRect.height();
		}
		if (temperatureBitmap != null) {
			temperatureWidth = temperatureRect.width();
			temperatureHeight = temperatureRect.height();
		}
		if (weatherIcon != null) {
			weatherWidth = weatherRect.width();
			weatherHeight = weatherRect.height();
		}

		int layoutWidth = 0;
		int layoutHeight = 0;

		int timeContainerXPos = 0;
		int dateContainerXPos = 0;
		int timeContainerYPos = 0;
		int dateContainerYPos = 0;
		int weatherXPos = 0;
		int weatherYPos = 0;
		int temperatureXPos = 0;
		int temperatureYPos = 0;

		// All positions below are relative to the layout's top-left corner; the whole layout is
		// centred later.
		if (isDateVisible || useWeather) {
			if (!useWeather) {
				layoutWidth = Math.max(timeContainerWidth, dateContainerWidth);
				layoutHeight = timeContainerHeight + dateContainerHeight;
				if (timeContainerWidth < dateContainerWidth) {
					dateContainerXPos = 0;
				} else {
					// The date is centred under the time when the time is wider; for example, time
					// 300 and date 200 put the date at x 50.
					dateContainerXPos = (timeContainerWidth - dateContainerWidth) / 2;
				}
				dateContainerYPos = timeContainerHeight;
			} else {
				// Layout 1: time, then the date below it, then a row with the temperature at the
				// left and the icon at the right edge, with the shorter of the two centred
				// vertically in that row.
				if (selectedLayout == 1) {
					layoutWidth = Math.max(Math.max(timeContainerWidth, dateContainerWidth), temperatureWidth
							+ weatherWidth);
					layoutHeight = timeContainerHeight + dateContainerHeight
							+ Math.max(temperatureHeight, weatherHeight);

					if (timeContainerWidth < dateContainerWidth) {
						dateContainerXPos = 0;
					} else {
						dateContainerXPos = (timeContainerWidth - dateContainerWidth) / 2;
					}
					dateContainerYPos = timeContainerHeight;
					weatherXPos = layoutWidth - weatherWidth;
					temperatureXPos = 0;
					if (temperatureHeight > weatherHeight) {
						weatherYPos = dateContainerYPos + dateContainerHeight + (temperatureHeight - weatherHeight) / 2;

						temperatureYPos = dateContainerYPos + dateContainerHeight;
					} else {
						weatherYPos = dateContainerYPos + dateContainerHeight;
						temperatureYPos = dateContainerYPos + dateContainerHeight + (weatherHeight - temperatureHeight)
								/ 2;
					}
				} else if (selectedLayout == 2) {
					layoutWidth = Math.max(Math.max(timeContainerWidth, dateContainerWidth), temperatureWidth
							+ weatherWidth);
					layoutHeight = timeContainerHeight + dateContainerHeight
							+ Math.max(temperatureHeight, weatherHeight);

					temperatureYPos = 0;
					weatherXPos = layoutWidth - weatherWidth;
					weatherYPos = 0;
					if (temperatureHeight > weatherHeight) {
						weatherYPos = (temperatureHeight - weatherHeight) / 2;
					} else {
						temperatureYPos = (weatherHeight - temperatureHeight) / 2;
					}
					timeContainerYPos = Math.max(temperatureHeight, weatherHeight);
					if (timeContainerWidth < dateContainerWidth) {
						dateContainerXPos = 0;
					} else {
						dateContainerXPos = (timeContainerWidth - dateContainerWidth) / 2;
					}
					dateContainerYPos = timeContainerYPos + timeContainerHeight;
				} else if (selectedLayout == 3) {
					layoutWidth = Math.max(timeContainerWidth, dateContainerWidth)
							+ Math.max(temperatureWidth, weatherWidth);
					// For example, time 240x80, date 200x40, temperature 60x40 and icon 80x68 give
					// 320x120, with the icon at (240, 52) and the temperature at (260, 0).
					layoutHeight = Math
							.max(timeContainerHeight + dateContainerHeight, temperatureHeight + weatherHeight);

					if (timeContainerWidth < dateContainerWidth) {
						dateContainerXPos = 0;
					} else {
						dateContainerXPos = (timeContainerWidth - dateContainerWidth) / 2;
					}
					dateContainerYPos = timeContainerHeight;

					weatherYPos = layoutHeight - weatherHeight;
					temperatureYPos = 0;

					weatherXPos = layoutWidth - weatherWidth;
					temperatureXPos = layoutWidth - temperatureWidth;
					timeContainerYPos = 0;
				} else if (selectedLayout == 4) {
					layoutWidth = Math.max(timeContainerWidth, dateContainerWidth)
							+ Math.max(temperatureWidth, weatherWidth);
					layoutHeight = Math
							.max(timeContainerHeight + dateContainerHeight, temperatureHeight + weatherHeight);
					weatherYPos = layoutHeight - weatherHeight;
					temperatureYPos = 0;
					dateContainerYPos = timeContainerHeight;
					weatherXPos = 0;
					temperatureXPos = 0;
					timeContainerXPos = layoutWidth - timeContainerWidth;
					if (timeContainerWidth < dateContainerWidth) {
						dateContainerXPos = layoutWidth - dateContainerWidth;
					} else {
						dateContainerXPos = layoutWidth - dateContainerWidth
								- (timeContainerWidth - dateContainerWidth) / 2;
					}
					timeContainerYPos = 0;
				}
			}
		} else {
			// Neither date nor weather is enabled, so the layout is the time alone.
			layoutWidth = timeContainerWidth;
			layoutHeight = timeContainerHeight;
		}

		// Centres the layout on the background; the offset goes negative when the layout is larger
		// than the skin.
		int startX = (finalBGBitmap.getWidth() - layoutWidth) / 2;
		int startY = (finalBGBitmap.getHeight() - layoutHeight) / 2;
		int bgCutHeight1 = -1;
		int bgCutHeight2 = -1;
		boolean isTransparentBackgroundSelected = (prefs.getInt("CurrentBackground", 1) == Integer.parseInt(context
				.getString(R.string.transparent_background_order_num)));
		// For the transparent skin, the layout is anchored at the top, and the highest top and
		// lowest bottom of the drawn pieces mark the rows kept by the crop.
		if (isTransparentBackgroundSelected) {
			// Draw from the top and later crop the background to the drawn content
			startY = 0;

			// The time is always included, because recreateTimeBitmap runs on every render and
			// always sets timeRect.
			bgCutHeight1 = timeContainerYPos;
			if (dateBitmap != null) {
				bgCutHeight1 = Math.min(bgCutHeight1, dateContainerYPos);
			}
			if (temperatureBitmap != null) {
				bgCutHeight1 = Math.min(bgCutHeight1, temperatureYPos);
			}
			if (weatherIcon != null) {
				bgCutHeight1 = Math.min(bgCutHeight1, weatherYPos);
			}

			bgCutHeight2 = timeContainerYPos + timeContainerHeight;
			if (dateBitmap != null) {
				bgCutHeight2 = Math.max(bgCutHeight2, dateContainerYPos + dateContainerHeight);
			}
			if (temperatureBitmap != null) {
				bgCutHeight2 = Math.max(bgCutHeight2, temperatureYPos + temperatureHeight);
			}
			if (weatherIcon != null) {
				bgCutHeight2 = Math.max(bgCutHeight2, weatherYPos + weatherHeight);
			}
		}

		Rect rectToDraw;
		// Each piece copies only its used region (timeRect and the others) to its layout position
		// offset by startX and startY.
		if (timeBitmap != null) {
			rectToDraw = new Rect();
			rectToDraw.left = startX + timeContainerXPos;
			rectToDraw.top = startY + timeContainerYPos;
			rectToDraw.right = rectToDraw.left + timeRect.width() - 1;
			rectToDraw.bottom = rectToDraw.top + timeRect.height() - 1;
			canvas.drawBitmap(timeBitmap, timeRect, rectToDraw, null);
		}

		if (dateBitmap != null) {
			rectToDraw = new Rect();
			rectToDraw.left = startX + dateContainerXPos;
			rectToDraw.top = startY + dateContainerYPos;
			rectToDraw.right = rectToDraw.left + dateRect.width() - 1;
			rectToDraw.bottom = rectToDraw.top + dateRect.height() - 1;
			canvas.drawBitmap(dateBitmap, dateRect, rectToDraw, null);
		}

		if (temperatureBitmap != null) {
			rectToDraw = new Rect();
			rectToDraw.left = startX + temperatureXPos;
			rectToDraw.top = startY + temperatureYPos;
			rectToDraw.right = rectToDraw.left + temperatureRect.width() - 1;
			rectToDraw.bottom = rectToDraw.top + temperatureRect.height() - 1;
			canvas.drawBitmap(temperatureBitmap, temperatureRect, rectToDraw, null);
		}

		if (weatherIcon != null) {
			rectToDraw = new Rect();
			rectToDraw.left = startX + weatherXPos;
			rectToDraw.top = startY + weatherYPos;
			rectToDraw.right = rectToDraw.left + weatherRect.width() - 1;
			rectToDraw.bottom = rectToDraw.top + weatherRect.height() - 1;
			canvas.drawBitmap(weatherIcon, weatherRect, rectToDraw, null);
		}

		if (isTransparentBackgroundSelected) {
			// Keeps the full width and only the rows from bgCutHeight1 to bgCutHeight2, which hold
			// the drawn content.
			finalBGTransparentBitmap = Bitmap.createBitmap(finalBGBitmap, 0, bgCutHeight1, finalBGBitmap.getWidth(),
					bgCutHeight2 - bgCutHeight1);
		}
	}

	private static void recreateWeatherIcon(Context context, int selectedLayout, int widgetWidth) {

		boolean useWeather = prefs.getBoolean("IsWeatherEnabled", true);
		// The rect stays empty when weather is off or no matching drawable exists.
		weatherRect = new Rect(0, 0, 0, 0);
		if (useWeather) {

			if (weatherIcon == null) {
				// At least as big as the icon of layouts 1 and 2, a third of the widget wide.
				weatherIcon = Bitmap.createBitmap(Math.max(WEATHER_WIDTH, widgetWidth / 3),
						Math.max(WEATHER_HEIGHT, widgetWidth / 3 * 6 / 7), Bitmap.Config.ARGB_8888);
			}

			weatherIcon.eraseColor(context.getResources().getColor(R.color.erase_color));
			Canvas canvas = new Canvas(weatherIcon);

			// The drawable name is "design_1" followed by the stored icon suffix, which defaults
			// to empty.
			String weatherIconName = "design_1" + prefs.getString("WeatherIcon", "");
			int resId = context.getResources().getIdentifier(weatherIconName, "drawable", context.getPackageName());
			// getIdentifier returns 0 when no resource has that name, so nothing is drawn.
			if (resId > 0) {

				int weatherIconWidth = 0;
				if (selectedLayout == 1 || selectedLayout == 2) {
					weatherIconWidth = widgetWidth / 3;
				} else if (selectedLayout == 3 || selectedLayout == 4) {
					// Layouts 3 and 4 stack the icon under the temperature in a narrower column,
					// two-ninths of the widget width.
					weatherIconWidth = widgetWidth * 2 / 9;
				}

				// Height is 6/7 of the width: with widgetWidth 360, layout 1 gives 120x102 and
				// layout 3 gives 80x68.
				int weatherIconHeight = weatherIconWidth * 6 / 7;

				Bitmap selectedBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, weatherIconWidth, weatherIconHeight, true);
				canvas.drawBitmap(selectedBitmap, 0, 0, null);

				weatherRect.left = 0;
				weatherRect.top = 0;
				weatherRect.right = weatherIconWidth - 1;
				weatherRect.bottom = weatherIconHeight - 1;
			}
		}
	}

	/**
	 * Draws the stored temperature string in the chosen font and colour, sized to the column
	 * width, and marks the used area in temperatureRect.
	 */
	private static void recreateTemperatureBitmap(Context context, int selectedLayout, int widgetWidth) {

		boolean useWeather = prefs.getBoolean("IsWeatherEnabled", true);
		temperatureRect = new Rect(0, 0, 0, 0);
		if (useWeather) {

			int originalMaxWidth;
			if (selectedLayout == 1 || selectedLayout == 2) {
				// With widgetWidth 360, the text may span 115 px in layouts 1 and 2 or 80 px in
				// layouts 3 and 4.
				originalMaxWidth = widgetWidth / 3 - 5;
			} else {
				originalMaxWidth = widgetWidth * 2 / 9;
			}

			// Falls back to the first font in the designFont array and stores it, so later reads
			// and settings agree on the same font.
			String selectedFontName = prefs.getString("SelectedWeatherFont", context.getResources().getStringArray(R.array.designFont)[0]);
			if (!prefs.contains("SelectedWeatherFont")) {
				prefs.edit().putString("SelectedWeatherFont", selectedFontName).apply();
			}
			Typeface tf = Typeface.createFromAsset(context.getAssets(), selectedFontName);

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setSubpixelText(true);
			p.setTypeface(tf);
			p.setTextAlign(Paint.Align.LEFT);
			String temperatureMeasure = prefs.getString("TemperatureScale", "C");
			// Placeholder shown until a temperature value string has been stored.
			String temperature = temperatureMeasure.equalsIgnoreCase("C") ? "--°C" : "--°F";
			String text = prefs.getString("TemperatureValueString", temperature);

			// The width limit is also used as the height limit, so the text must fit a square.
			int textSize = findMaxFontSizeToFitWidth(text, originalMaxWidth, originalMaxWidth, p);
			p.setTextSize(textSize);
			float textWidth = p.measureText(text);
			Rect bounds = new Rect();
			p.getTextBounds(text, 0, text.length(), bounds);

			if (temperatureBitmap == null) {
				// Allocated once, a third of the widget wide and maxHeightForBitmaps tall.
				temperatureBitmap = Bitmap.createBitmap(widgetWidth / 3, maxHeightForBitmaps, Bitmap.Config.ARGB_8888);
			}

			temperatureBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
			Canvas canvas = new Canvas(temperatureBitmap);

			p.setColor(prefs.getInt("SelectedWeatherColor", context.getResources().getColor(R.color.default_weather_color)));
			// Putting the baseline at the text height plus 5 leaves a 5 px top margin.
			canvas.drawText(text, 0, bounds.height() + 5, p);

			temperatureRect.left = 0;
			temperatureRect.top = 0;
			// The used area is the text width plus 5, by the text height plus a 5 px margin above
			// and below.
			temperatureRect.right = ((int) (textWidth)) + 5 - 1;
			temperatureRect.bottom = bounds.height() + 5 + 5 - 1;
		}
	}

	/**
	 * Formats the current date and fits it to a width tied to the time region, then marks the used
	 * area in dateRect.
	 */
	private static void recreateDateBitmap(Context context, int timeWidth) {

		boolean isDateVisible = prefs.getBoolean("IsDateEnabled", true);
		dateRect = new Rect(0, 0, 0, 0);

		if (isDateVisible) {
			String selectedFontName = prefs.getString("SelectedDateFont", context.getResources().getStringArray(R.array.designFont)[0]);
			if (!prefs.contains("SelectedDateFont")) {
				prefs.edit().putString("SelectedDateFont", selectedFontName).apply();
			}
			Typeface tf = Typeface.createFromAsset(context.getAssets(), selectedFontName);

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setSubpixelText(true);
			p.setTypeface(tf);
			p.setTextAlign(Paint.Align.LEFT);
			String text;

			Date date = new Date(System.currentTimeMillis());
			int dateFormatIndex = prefs.getInt("SelectedDateFormatIndex", 0);

			// The stored index selects a pattern from the dateFormat array, which is then applied
			// with Android's DateFormat.
			String presentFormat = context.getResources().getStringArray(R.array.dateFormat)[dateFormatIndex];
			text = (String) DateFormat.format(presentFormat, date);
			// For example, a time width of 300 and a stored ratio of 0.8 give 300 × 0.8 − 5 = 235
			// px.
			int maxDateWidth = (int) (timeWidth * prefs.getFloat("SelectedDateToTimeWidth", 1)) - 5;

			int textSize = findMaxFontSizeToFitWidth(text, maxDateWidth, maxDateWidth, p);
			p.setTextSize(textSize);
			float textWidth = p.measureText(text);

			Rect bounds = new Rect();
			p.getTextBounds(text, 0, text.length(), bounds);

			if (dateBitmap == null) {
				dateBitmap = Bitmap.createBitmap(widgetWidth, maxHeightForBitmaps, Bitmap.Config.ARGB_8888);
			}

			dateBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
			Canvas canvas = new Canvas(dateBitmap);

			p.setColor(prefs.getInt("SelectedDateColor", context.getResources().getColor(R.color.default_date_color)));
			canvas.drawText(text, 0, bounds.height() + 5, p);

			dateRect.left = 0;
			dateRect.top = 0;
			dateRect.right = ((int) (textWidth)) + 5 - 1;
			dateRect.bottom = bounds.height() + 5 + 5 - 1;

		}
	}

	/**
	 * The time is drawn on every render: large HH:mm with a quarter-size am/pm after it, fitted to
	 * 4/5 of timeWidth.
	 */
	private static void recreateTimeBitmap(Context context, int timeWidth) {

		timeRect = new Rect(0, 0, 0, 0);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		String time = createTimeString(context, calendar);
		String amPm = createAmPmString(context, calendar);

		String selectedFontName = prefs.getString("SelectedTimeFont", context.getResources().getStringArray(R.array.designFont)[0]);
		if (!prefs.contains("SelectedTimeFont")) {
			prefs.edit().putString("SelectedTimeFont", selectedFontName).apply();
		}
		Typeface tf = Typeface.createFromAsset(context.getAssets(), selectedFontName);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setSubpixelText(true);
		p.setTypeface(tf);
		p.setStyle(Paint.Style.FILL);
		p.setTextAlign(Paint.Align.LEFT);

		// The 10 px gap is added only when an am/pm suffix exists.
		int between = amPm.length() > 0 ? 10 : 0;

		// With timeWidth 360 and maxHeightForBitmaps 108, both strings together must fit 288 px
		// wide, and the time 98 px tall.
		float textSize = findMaxFontSizeToFitWidthOfTwoDiffStrings(time, amPm, timeWidth * 4 / 5, maxHeightForBitmaps - 5
				- 5, p);
		// The am/pm is measured at a quarter of the time size, the same ratio the fitting used.
		p.setTextSize(textSize / 4);
		float amPmTextWidth = p.measureText(amPm);
		p.setTextSize(textSize);
		float timeTextWidth = p.measureText(time);
		Rect bounds = new Rect();

		p.getTextBounds(time, 0, time.length(), bounds);

		if (timeBitmap == null) {
			timeBitmap = Bitmap.createBitmap(widgetWidth, maxHeightForBitmaps, Bitmap.Config.ARGB_8888);
		}

		timeBitmap.eraseColor(context.getResources().getColor(R.color.erase_color));
		Canvas canvas = new Canvas(timeBitmap);

		p.setColor(prefs.getInt("SelectedTimeColor", context.getResources().getColor(R.color.default_time_color)));
		canvas.drawText(time, 0, bounds.height() + 5, p);
		p.setTextSize(textSize / 4);
		// The am/pm baseline sits a quarter of the time height below the top margin, so it rides
		// high, like a superscript after the time.
		canvas.drawText(amPm, timeTextWidth + between, bounds.height() / 4 + 5, p);

		timeRect.left = 0;
		timeRect.top = 0;
		// The width covers the time, the gap and the am/pm plus a 5 px margin.
		timeRect.right = ((int) (timeTextWidth + between + amPmTextWidth)) + 5 - 1;
		timeRect.bottom = bounds.height() + 5 + 5 - 1;
	}

	/**
	 * Builds a zero-padded hours:minutes string; in 12-hour mode Calendar.HOUR 0 shows as 12, so
	 * 00:05 gives "12:05" and 9:07 gives "09:07".
	 */
	private static String createTimeString(Context context, Calendar calendar) {

		StringBuilder timeString = new StringBuilder(5);
		if (is24HourMode(context)) {
			if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
				timeString.append("0");
			}
			timeString.append(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
		} else {
			if (calendar.get(Calendar.HOUR) == 0) {
				timeString.append("12");
			} else {
				if (calendar.get(Calendar.HOUR) < 10) {
					timeString.append("0");
				}
				timeString.append(String.valueOf(calendar.get(Calendar.HOUR)));
			}
		}
		timeString.append(":");
		if (calendar.get(Calendar.MINUTE) < 10) {
			timeString.append("0");
		}
		timeString.append(String.valueOf(calendar.get(Calendar.MINUTE)));

		return timeString.toString();
	}

	/**
	 * Returns an empty string in 24-hour mode, which also sets the time gap to zero.
	 */
	private static String createAmPmString(Context context, Calendar calendar) {

		String AM = "am";
		String PM = "pm";
		if (is24HourMode(context)) {
			return "";
		} else if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
			return AM;
		} else {
			return PM;
		}
	}

	/**
	 * Starts at size 10 and grows in steps of 50; when the text bounds exceed the width or height,
	 * it steps back and halves the step. The loop ends once the step reaches 0 or the bounds reach
	 * a limit, and the result is one less than the final size.
	 */
	public static int findMaxFontSizeToFitWidth(String text, int width, int height, Paint p) {

		Rect bounding = new Rect();
		int minSize = 10;
		int maxSize = minSize;
		int step = 50;

		do {
			maxSize += step;
			p.setTextSize(maxSize);
			p.getTextBounds(text, 0, text.length(), bounding);

			if (bounding.width() > width || bounding.height() > height) {
				maxSize -= step;
				step /= 2;
				p.setTextSize(maxSize);
				p.getTextBounds(text, 0, text.length(), bounding);
			}
		} while (step > 0 && bounding.width() < width && bounding.height() < height);

		maxSize -= 1;
		// Leaves the Paint at a measuring size, so callers set the text size again afterwards.
		return maxSize;
	}

	/**
	 * Same search starting at 20, but text2 is measured at a quarter of the size (integer
	 * division), the two widths are summed, and only text1's height is checked.
	 */
	private static int findMaxFontSizeToFitWidthOfTwoDiffStrings(String text1, String text2, int width, int height,
			Paint p) {
		Rect bounding1 = new Rect();
		Rect bounding2 = new Rect();
		int minSize = 20;
		int maxSize = minSize;
		int step = 50;

		do {
			maxSize += step;
			p.setTextSize(maxSize);
			p.getTextBounds(text1, 0, text1.length(), bounding1);
			p.setTextSize(maxSize / 4);
			p.getTextBounds(text2, 0, text2.length(), bounding2);

			if (bounding1.width() + bounding2.width() > width || bounding1.height() > height) {
				maxSize -= step;
				step /= 2;
				p.setTextSize(maxSize);
				p.getTextBounds(text1, 0, text1.length(), bounding1);
				p.setTextSize(maxSize / 4);
				p.getTextBounds(text2, 0, text2.length(), bounding2);
			}
		} while (step > 0 && bounding1.width() + bounding2.width() < width && bounding1.height() < height);

		maxSize -= 1;
		return maxSize;
	}

	public static float getScale() {
		return scale;
	}

	/**
	 * The shorter screen side, set by init.
	 */
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * A stored Is24Hour preference overrides the system setting, which is used only when the key
	 * is absent.
	 */
	private static boolean is24HourMode(Context context) {

		if (prefs.contains("Is24Hour")) {
			return prefs.getBoolean("Is24Hour", true);
		} else {
			return DateFormat.is24HourFormat(context);
		}
	}
	public static float convertDpToPixel(float dp, Context context) {

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi over the 160 dpi baseline; for example, 16 dp at 480 dpi gives 48
		// px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
}
