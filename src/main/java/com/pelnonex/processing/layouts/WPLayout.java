/*
 * Base view for the photo layouts: it stores the poi, location, caption and year that subclasses
 * render, and gives them helpers to scale reference sizes to the actual width and to set
 * backgrounds across API levels. On the first global layout it calls initView once; updateView is
 * the later hook that Layouts.renderToBitmap calls before drawing.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.pelnonex.service.data.LocationObject;

import java.util.Calendar;

public class WPLayout extends RelativeLayout {

	/**
	 * Uses the runtime class, so a subclass logs under its own name, such as whp.WPLayout9.
	 */
	protected final String TAG = "whp." + this.getClass().getSimpleName();
	protected static final int WIDTH_STANDARD = 320;

	protected CharSequence poi = "";
	protected LocationObject location = null;
	protected CharSequence caption = "";
	protected int year = Calendar.getInstance().get(Calendar.YEAR);

	public WPLayout(Context context) {
		super(context);
		init();
	}

	public WPLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WPLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						initView();
						// Remove the listener so the initiation runs only once
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						}
					}

				});

	}

	/**
	 * Initiate view once for further operations
	 */
	protected void initView() {
	}

	public void setLocation(LocationObject location) {
		Log.v(TAG, "setLocation: " + location);
		this.location = location;
	}

	public void setCaption(CharSequence caption) {
		Log.v(TAG, "setCaption: " + caption);
		this.caption = caption;
	}

	public void setPoi(CharSequence fittedValue) {
		Log.v(TAG, "setPoi: " + fittedValue);
		this.poi = fittedValue;
	}
	
	public void setYear(int year) {
		Log.v(TAG, "setYear: " + year);
		this.year = year;
	}

	/**
	 * Compatibility setBackground() method for standard and support Android
	 * versions
	 */
	@SuppressWarnings("deprecation")
	protected void setBackgroundToView(View view, Drawable background) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(background);
		} else {
			view.setBackground(background);
		}
	}

	protected float getAbsoluteValue(int sourceValue) {
		int viewWidth = getMeasuredWidth();
		// Scales a value from the 320-wide reference to the measured width: at 640 px, 44 becomes
		// 88. Before measurement the width is 0, so every result is 0.
		float value = 1f * viewWidth * sourceValue / WIDTH_STANDARD;
		return value;
	}

	protected float getAbsoluteValue(float sourceValue) {
		int viewWidth = getMeasuredWidth();
		float value = 1f * viewWidth * sourceValue / WIDTH_STANDARD;
		return value;
	}

	protected String getLocationText() {
		// Empty string when there is no location or it has no address.
		return location == null || location.address == null ? ""
				: location.address;
	}

	/**
	 * Layout responsible for updating may override this method, but not required
	 * to.
	 */
	public void updateView() {
	}

	public CharSequence getPoi() {
		// setPoi may store null, so callers always get a non-null value here.
		return poi == null ? "" : poi;
	}
}
