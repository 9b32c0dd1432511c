/*
 * Draws a fixed square frame image with a box along its bottom edge that stacks a two-line caption
 * over a single poi and location line. initView creates the frame, then the vertical wrapper, then
 * the caption and the poi/location views inside the wrapper, and finally calls updateView.
 * setCaption, setPoi and setLocation store the value through the base class and, once the views
 * exist, reset the text and rerun updateView, which hides either line whose text is empty.
 * getPoiLocation builds the lower line from the poi and the location text.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout14 extends WPLayout {

	private ImageView ivFrame;
	private LinearLayout lWrapper;
	private LayoutTextView tvCaption;
	private LayoutTextView tvPoiLocation;

	public WPLayout14(Context context) {
		super(context);
	}

	public WPLayout14(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout14(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		initFrame();
		initWrapper();
		initCaption();
		initPoiLocation();
		updateView();
	}

	private void initFrame() {
		ivFrame = new ImageView(getContext());
		int size = (int) getAbsoluteValue(320);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		ivFrame.setImageResource(R.drawable.layout_14);
		ivFrame.setLayoutParams(params);
		addView(ivFrame);
	}

	private void initWrapper() {
		lWrapper = new LinearLayout(getContext());
		lWrapper.setOrientation(LinearLayout.VERTICAL);
		lWrapper.setGravity(Gravity.CENTER);

		// The box is 290 by 51 units, centered horizontally and pinned 8 units above the parent's
		// bottom. Its CENTER gravity keeps whatever lines remain centered vertically when one of
		// them is GONE.
		int width = (int) getAbsoluteValue(290);
		int height = (int) getAbsoluteValue(51);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = (int) getAbsoluteValue(8);

		lWrapper.setLayoutParams(params);
		lWrapper.setPadding(0, 0, 0, 0);

		addView(lWrapper);
	}

	private void initCaption() {
		int width = (int) getAbsoluteValue(290);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A negative top margin pulls the caption 6 units up into the top of the box; the
		// poi/location line uses -1 in the same way to close the gap beneath the caption.
		params.topMargin = (int) getAbsoluteValue(-6);
		tvCaption = new LayoutTextView(getContext());
		tvCaption.setLayoutParams(params);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "B52 Regular.ttf"));
		float textSize = getAbsoluteValue(18);
		tvCaption.setTextSize(textSize);
		int color = Color.rgb(27,20,100);
		tvCaption.setTextColor(color);
		tvCaption.setLineSpacing(getAbsoluteValue(4), 1.0f);
		// The caption gets two lines at 18 units with 4 units of added line spacing, against one
		// line at 12 units for the poi/location text below it.
		tvCaption.setLines(2);
		tvCaption.setGravity(Gravity.CENTER);
		tvCaption.setText(caption);
		lWrapper.addView(tvCaption);
	}

	private void initPoiLocation() {
		tvPoiLocation = new LayoutTextView(getContext());
		int width = (int) getAbsoluteValue(290);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.topMargin = (int) getAbsoluteValue(-1);
		tvPoiLocation.setLayoutParams(params);
		tvPoiLocation.setMaxWidth((int) getAbsoluteValue(290));
		tvPoiLocation.setLines(1);
		tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "B52 Regular.ttf"));
		float textSize = getAbsoluteValue(12);
		tvPoiLocation.setTextSize(textSize);
		int color = Color.rgb(27,20,100);
		tvPoiLocation.setTextColor(color);
		tvPoiLocation.setGravity(Gravity.CENTER);
		tvPoiLocation.setText(getPoiLocation());
		lWrapper.addView(tvPoiLocation);
	}

	/**
	 * Returns "", the location alone, the poi alone, or "poi, location", depending on which parts
	 * are non-empty. Poi "Cafe" with location "Rome" gives "Cafe, Rome", and poi "Cafe" with no
	 * location gives "Cafe". Case is left unchanged.
	 */
	private CharSequence getPoiLocation() {
		if(TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText())) {
			return "";
		} else if(TextUtils.isEmpty(poi)) {
			return getLocationText();
		} else if(TextUtils.isEmpty(getLocationText())) {
			return poi;
		} else {
			return poi+", "+getLocationText();
		}
	}

	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		if (tvPoiLocation != null) {
			tvPoiLocation.setText(getPoiLocation());
			updateView();
		}
	}

	@Override
	public void setCaption(CharSequence caption) {
		super.setCaption(caption);
		if (tvCaption != null) {
			tvCaption.setText(caption);
			updateView();
		}
	}
	
	@Override
	public void setPoi(CharSequence poi) {
		super.setPoi(poi);
		if(tvPoiLocation != null) {
			tvPoiLocation.setText(getPoiLocation());
			updateView();
		}
	}

	@Override
	public void updateView() {
		// Only lWrapper is tested. This relies on initView creating tvCaption and tvPoiLocation
		// right after the wrapper and before its own call to updateView.
		if (lWrapper != null) {
			// The poi/location line is shown whenever getPoiLocation has text, from poi or location.
			boolean locationVisible = !TextUtils.isEmpty(getPoiLocation());
			tvPoiLocation.setVisibility(locationVisible ? View.VISIBLE : View.GONE);
			boolean captionVisible = !TextUtils.isEmpty(caption);
			tvCaption.setVisibility(captionVisible ? View.VISIBLE : View.GONE);
		}
	}
}
