/*
 * Lays a triangle image over the view, with the caption near the bottom and a one-line strip along
 * the bottom edge. The strip shows the point of interest and the location text between two
 * stretching rules. initView adds the triangle, then the caption, then the strip, and then calls
 * updateView. updateView controls only the strip's visibility, hiding it when both the point of
 * interest and the location text are empty. The setters pass each value to the base class and then
 * refresh the matching text view.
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

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout5 extends WPLayout {

	private MultiplyOverlayView		triangle;
	private AutoResizeTextView		tvCaption;
	private LayoutTextView			tvPoiLocation;
	private LinearLayout			lPoiLocation;
	private ImageView				leftLine;
	private ImageView				rightLine;

	public WPLayout5(Context context) {
		super(context);
	}

	public WPLayout5(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout5(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		// Views added later draw above earlier ones, so the caption and the strip appear on top of
		// the triangle.
		initTriangle();
		initCaption();
		initPoiLocation();

		updateView();
	}

	private void initTriangle() {
		triangle = new MultiplyOverlayView(getContext());

		// A 320 by 320 scaled square for the triangle image.
		int size = (int) getAbsoluteValue(320);
		LayoutParams params = new LayoutParams(size, size);
		triangle.setImageResource(R.drawable.layout_triangle);
		triangle.setLayoutParams(params);

		addView(triangle);
	}

	private void initCaption() {
		int width = (int) getAbsoluteValue(245);
		int height = (int) getAbsoluteValue(80);

		// The caption is 245 wide and wraps its content in height, capped at the scaled 80 by
		// setMaxHeight below. It is bottom-centered 21 up, just above most of the strip, which
		// spans 4 to 24 from the bottom.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = (int) getAbsoluteValue(21);

		tvCaption = new AutoResizeTextView(getContext());
		tvCaption.setLayoutParams(params);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Appetite_New.otf"));

		// The auto-resize range runs from the scaled 30 down to a third of it.
		float textSize = getAbsoluteValue(30);
		tvCaption.setTextSize(textSize); // max size
		tvCaption.setMaxTextSize(textSize);
		tvCaption.setMinTextSize(textSize / 3); // min size
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		tvCaption.setMaxHeight(height);
		// Reads the base-class caption at build time; later values come through setCaption.
		tvCaption.setText(caption);

		addView(tvCaption);
	}

	private void initPoiLocation() {
		lPoiLocation = new LinearLayout(getContext());
		lPoiLocation.setGravity(Gravity.CENTER);

		int width = (int) getAbsoluteValue(298);
		int height = (int) getAbsoluteValue(20);

		// The strip is 298 by 20 scaled, centered horizontally and 4 above the parent's bottom.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = (int) getAbsoluteValue(4);

		lPoiLocation.setLayoutParams(params);

		tvPoiLocation = new LayoutTextView(getContext());
		LinearLayout.LayoutParams paramsChild = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsChild.gravity = Gravity.CENTER_VERTICAL;
		// The maximum width of 245 leaves room within the 298 strip for the two rules and their
		// 7-unit gaps.
		tvPoiLocation.setMaxWidth((int) getAbsoluteValue(245));
		tvPoiLocation.setLayoutParams(paramsChild);
		tvPoiLocation.setLines(1);
		tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Appetite_New.otf"));
		float textSize = getAbsoluteValue(14);
		tvPoiLocation.setTextSize(textSize);
		tvPoiLocation.setTextColor(Color.WHITE);
		tvPoiLocation.setGravity(Gravity.CENTER);
		tvPoiLocation.setText(getPoiLocation());

		leftLine = new ImageView(getContext());
		// The height variable is reused as the scaled 2-unit thickness of both rules.
		height = (int) getAbsoluteValue(2);
		LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(0, height);
		// Zero width with weight 1 on each side makes the two rules split the leftover width
		// equally, which keeps the text centered. For example, text 150 wide leaves (298 - 150 -
		// 14) / 2 = 67 per rule.
		paramsLine.weight = 1f;
		paramsLine.gravity = Gravity.CENTER_VERTICAL;
		paramsLine.rightMargin = (int) getAbsoluteValue(7);
		leftLine.setLayoutParams(paramsLine);
		leftLine.setBackgroundResource(R.drawable.layout_line);

		rightLine = new ImageView(getContext());
		paramsLine = new LinearLayout.LayoutParams(0, height);
		paramsLine.weight = 1f;
		paramsLine.gravity = Gravity.CENTER_VERTICAL;
		paramsLine.leftMargin = (int) getAbsoluteValue(7);
		rightLine.setLayoutParams(paramsLine);
		rightLine.setBackgroundResource(R.drawable.layout_line);

		// The add order gives left rule, text, right rule from left to right.
		lPoiLocation.addView(leftLine);
		lPoiLocation.addView(tvPoiLocation);
		lPoiLocation.addView(rightLine);

		addView(lPoiLocation);
	}

	/**
	 * Skips null or empty parts and joins the rest with a comma and a space, because the strip
	 * holds a single line.
	 */
	private CharSequence getPoiLocation() {
		if (TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText())) {
			return "";
		} else {
			if (TextUtils.isEmpty(poi)) {
				return getLocationText();
			} else if (TextUtils.isEmpty(getLocationText())) {
				return poi;
			} else {
				return poi + ", " + getLocationText();
			}
		}
	}

	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		if (tvPoiLocation != null) {
			// Before initView has run, only the base state changes; initPoiLocation reads it
			// later.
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
		if (tvPoiLocation != null) {
			tvPoiLocation.setText(getPoiLocation());

			updateView();
		}
	}

	@Override
	public void updateView() {
		// Tests the same condition under which getPoiLocation returns empty text. The caption is
		// never hidden here, even when it is empty.
		if (lPoiLocation != null) {
			if (TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText())) {
				lPoiLocation.setVisibility(View.GONE);
			} else {
				lPoiLocation.setVisibility(View.VISIBLE);
			}
		}
	}
}
