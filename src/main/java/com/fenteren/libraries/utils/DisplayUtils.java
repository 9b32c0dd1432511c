/*
 * Holds one shared set of screen facts taken from a Context: pixel width and height, density,
 * display rotation, and dp-to-pixel conversion. Callers must call init first; instance stays null
 * until then, and later init calls keep the first object.
 */
package com.fenteren.libraries.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
	public static DisplayUtils instance;
	private Display display;
	private DisplayMetrics displayMetrics;
	@Deprecated
	public boolean hiDef = false;

	public static void init(Context context) {
		if (instance == null)
			instance = new DisplayUtils(context);
	}

	private DisplayUtils(Context context) {
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		displayMetrics = context.getResources().getDisplayMetrics();
		@SuppressWarnings("deprecation")
		int width = displayMetrics.widthPixels;
		// Only widths above 480 pixels set hiDef, e.g. 720 does, 480 does not.
		if (width > 480) {
			hiDef = true;
		}
	}

	public int getDisplayHeightPx() {
		return displayMetrics.heightPixels;
	}

	public int getDisplayWidthPx() {
		return displayMetrics.widthPixels;
	}

	public int getRotation() {
		return display.getRotation();
	}

	/**
	 * Scales dp by the screen density; at density 2.0, 10 dp gives 20.0 px.
	 */
	public float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	
	public float getDensity(){
		return displayMetrics.density;
	}

}
