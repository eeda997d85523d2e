/*
 * Holds screen metrics as static fields that getDimension fills, plus stateless helpers that
 * convert dip to pixels, byte counts to sizes with units, milliseconds to clock strings, and a
 * total into font, padding and spacing sizes. The static fields keep their defaults (480 by 800,
 * cache size 128) until getDimension runs with a Context, and other classes read them directly, so
 * it should be called early.
 */
package com.valtalix.scotti.filemanager;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Dimension {

	public static double tablet_screen_size = 6.0;
	public static boolean isTablet = false;
	public static boolean isLandscapeOnly = false;
	// 螢幕尺寸
	public static int displayWidth = 480;
	public static int displayHeight = 800;
	public static int statusBarHeight = 20;

	public static int imageCacheSize = 128;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 150;
	/**
	 * 初始化螢幕尺寸
	 * 
	 * @param context
	 */
	public static void getDimension(Context context) {

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// 螢幕尺寸
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		statusBarHeight = dip2px(context, 20);
		// The cache size is a third of the width, capped at 128: a 480 px wide screen gives 160,
		// which is cut to 128, and a 320 px screen gives 106.
		imageCacheSize = displayWidth / 3;
		if(imageCacheSize>128) {
			imageCacheSize = 128;
		}
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest integer: 20 dip at
		// density 1.5 gives 30.5, which casts to 30.
		return (int) (dipValue * scale + 0.5f);
	}

	public static String SizeFormat(long byteCount) {
		String result = "0 B";
		if (byteCount <= 0) {
			return result;
		} else {
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			// The unit is picked by the base-1024 exponent: 1536 bytes gives a log ratio of about
			// 1.06, so group 1 and "1.5 KB", while 1023 bytes stays in group 0 as "1,023 B".
			int digitGroups = (int) (Math.log10(byteCount) / Math.log10(1024));
			result = new DecimalFormat("#,##0.#").format(byteCount
					/ Math.pow(1024, digitGroups))
					+ " " + units[digitGroups];
			return result;
		}
	}
	public static String getNowUploadTimeFormat(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm.ss",Locale.US);
		// Formatting in GMT gives the same stamp whatever the device time zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}
	public static String DurationFormat(long duration) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The duration is milliseconds treated as an instant after the epoch in GMT, so 5400000
		// gives "01:30:00".
		return sdf.format(duration);

	}
	public static String getDurationFormat(long duration){
		String time = "00:00";
		if(duration <=0){
			time = "00:00";
		}
		else if(duration<1000*60*60){
			SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = sdf.format(duration);
		}
		else{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = sdf.format(duration);
		}
		return time;
	}

	public static int adjustFontSize(int total) {
		// Example: a total of 100 gives 1080/81 = 13 under integer division, and small totals fall
		// back to the floor of 8.
		int tryFont = (total*4+680)/81;
		if (tryFont < 8)
			return 8;
		else
			return tryFont;
	}

	public static int adjustPaddingSize(int total) {

		// Example: a total of 300 gives 12000/153 = 78, minus 53 is 25, and results below zero
		// clamp to 0.
		int tryPadding = total * 40 / 153 - 53;

		if (tryPadding < 0)
			return 0;
		else
			return tryPadding;
	}

	public static int adjustDummySize(int total) {

		// Example: a total of 108 gives 1620/108 = 15, minus 4 is 11, and negatives clamp to 0.
		int tryDummy = total * 15 / 108 - 4;
		if (tryDummy < 0)
			return 0;
		else
			return tryDummy;
	}
	public static int adjustFontSize2(int total) {
		// This is the adjustFontSize formula halved before the floor of 8 is applied: a total of
		// 100 gives 13/2 = 6, which is raised to 8.
		int tryFont= (total*4+680)/(81) / 2;
		if (tryFont < 8)
			return 8;
		else
			return tryFont;
	}
}
