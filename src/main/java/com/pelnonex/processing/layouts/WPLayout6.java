/*
 * Shows a four-line caption on a ribbon-style text view centered in the layout. Below it sit a
 * point-of-interest row flanked by two small dot images and a single line of location text at the
 * bottom edge. initView adds the point-of-interest row first, then the caption frame, then the
 * location line. updateView runs last and then again after each setter. It decides what is visible
 * from which texts are non-empty and from the caption's line count. It then shifts the caption's
 * and the row's bottom margins to close the gaps left by hidden items.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.view.EllipsizingTextView;

public class WPLayout6 extends WPLayout {

	private static final int	LINE_HEIGHT_MAX	= 65;
	private static final int	IMAGE_MARGIN	= 5;
	private static final int	IMAGE_WIDTH		= 5;
	private static final int	IMAGE_HEIGHT	= 5;
	private static final int	POI_HEIGHT		= 19;
	private static final int	POI_MARGIN_TOP	= 16;
	/**
	 * These fixed ids are set on the location view, the caption and the point-of-interest row.
	 */
	private static final int	ID_LOCATION		= 1;
	private static final int	ID_CAPTION		= 2;
	private static final int	ID_POI			= 3;

	/**
	 * Hidden when the caption is empty. Its line count also decides whether the location line has
	 * room.
	 */
	private RibbonTextView		tvCaption;
	private TextView			tvLocation;
	private LayoutTextView		tvPoi;

	/**
	 * A horizontal row of a dot, the point-of-interest text and a dot; hidden when poi is empty.
	 */
	private LinearLayout		lPoi;
	private ImageView			ivLeft;
	private ImageView			ivRight;

	public WPLayout6(Context context) {
		super(context);
	}

	public WPLayout6(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout6(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		// The row is added first, so the caption frame and the location line, added afterwards,
		// draw above it.
		initPoi();
		initCaption();
		initLocation();

		updateView();
	}

	private void initCaption() {
		// The frame wraps its content and is centered in the parent, so the caption's margins are
		// applied inside the frame.
		FrameLayout frame = new FrameLayout(getContext());
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameParams.addRule(CENTER_IN_PARENT);
		frame.setLayoutParams(frameParams);

		tvCaption = new RibbonTextView(getContext());
		// The ribbon view receives a reference to this layout.
		tvCaption.setWPLayout(this);
		// 270 plus 25 on each side gives a 320-wide frame in scaled units.
		int width = (int) getAbsoluteValue(270);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) getAbsoluteValue(25);
		params.rightMargin = (int) getAbsoluteValue(25);
		tvCaption.setLayoutParams(params);
		tvCaption.setId(ID_CAPTION);
		tvCaption.setLines(4);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Orpheus.otf"));
		// Adds the scaled 41.5 to every line's height, with a multiplier of 1.
		tvCaption.setLineSpacing(getAbsoluteValue(41.5f), 1.f);
		tvCaption.setPadding((int) getAbsoluteValue(22), (int) getAbsoluteValue(10), (int) getAbsoluteValue(22), 0);
		float textSize = getAbsoluteValue(23);
		tvCaption.setTextSize(textSize);
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.CENTER);
		tvCaption.setText(caption);

		frame.addView(tvCaption);
		addView(frame);
	}

	private void initLocation() {
		int width = (int) getAbsoluteValue(300);
		// The location line is 300 wide plus 10 on each side, centered at the bottom, 12 above the
		// edge.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(CENTER_HORIZONTAL);
		params.leftMargin = (int) getAbsoluteValue(10);
		params.rightMargin = (int) getAbsoluteValue(10);
		params.bottomMargin = (int) getAbsoluteValue(12);
		// An ellipsizing single-line view, so long location text is shortened rather than wrapped.
		tvLocation = new EllipsizingTextView(getContext());
		tvLocation.setLayoutParams(params);
		tvLocation.setId(ID_LOCATION);
		tvLocation.setLines(1);
		tvLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Orpheus.otf"));
		float textSize = getAbsoluteValue(14);
		tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tvLocation.setTextColor(Color.WHITE);
		tvLocation.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// Shows the location text alone; the point of interest has its own row.
		tvLocation.setText(getLocationText());

		addView(tvLocation);
	}

	private void initPoi() {
		lPoi = new LinearLayout(getContext());
		lPoi.setOrientation(LinearLayout.HORIZONTAL);
		lPoi.setGravity(Gravity.CENTER);
		int width = (int) getAbsoluteValue(300);
		int height = (int) getAbsoluteValue(POI_HEIGHT);

		// The row is 300 by 19 scaled. A bottom margin of 30 places it above the location line,
		// and updateView lowers it to 12 when the location is hidden.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.leftMargin = (int) getAbsoluteValue(10);
		params.rightMargin = (int) getAbsoluteValue(10);
		params.bottomMargin = (int) getAbsoluteValue(30);

		lPoi.setLayoutParams(params);
		lPoi.setId(ID_POI);

		tvPoi = new LayoutTextView(getContext());
		tvPoi.setLines(1);
		tvPoi.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Orpheus.otf"));
		float textSize = getAbsoluteValue(14);
		tvPoi.setTextSize(textSize);
		tvPoi.setTextColor(Color.WHITE);
		tvPoi.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		childParams.gravity = Gravity.CENTER;

		tvPoi.setLayoutParams(childParams);

		tvPoi.setText(poi);

		// Both dots are 5 by 5 scaled, with a 5-unit gap toward the text.
		width = (int) getAbsoluteValue(IMAGE_WIDTH);
		height = (int) getAbsoluteValue(IMAGE_HEIGHT);
		int margin = (int) getAbsoluteValue(IMAGE_MARGIN);

		ivLeft = new ImageView(getContext());

		childParams = new LinearLayout.LayoutParams(width, height);
		childParams.gravity = Gravity.CENTER;
		childParams.rightMargin = margin;

		ivLeft.setLayoutParams(childParams);
		ivLeft.setBackgroundResource(R.drawable.layout_border_point);

		Log.v(TAG, "ivw = " + width + " ivh = " + height + " margin = " + margin);

		ivRight = new ImageView(getContext());

		childParams = new LinearLayout.LayoutParams(width, height);
		childParams.gravity = Gravity.CENTER;
		childParams.leftMargin = margin;

		ivRight.setLayoutParams(childParams);
		ivRight.setBackgroundResource(R.drawable.layout_border_point);

		// The row is attached to the parent before its children; the add order gives dot, text,
		// dot.
		addView(lPoi);
		lPoi.addView(ivLeft);
		lPoi.addView(tvPoi);
		lPoi.addView(ivRight);
	}

	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		// Before initView has run, only the base state changes; initLocation reads it later.
		if (tvLocation != null) {
			tvLocation.setText(getLocationText());
			updateView();
		}
	}

	@Override
	public void setCaption(CharSequence caption) {
		super.setCaption(caption);
		if (tvCaption != null) {
			tvCaption.setText(caption);
			// Requests a redraw of the caption after the text change.
			tvCaption.invalidate();
			updateView();
		}
	}

	@Override
	public void setPoi(CharSequence poi) {
		super.setPoi(poi);
		if (tvPoi != null) {
			tvPoi.setText(poi);

			updateView();
		}
	}

	@Override
	public void updateView() {
		// Skips work until initView has built all three views, because setters can call this
		// earlier.
		if (tvCaption != null && tvLocation != null && lPoi != null) {
			Log.v(TAG, "updateView");
			tvCaption.getHeight();
			// The location line shows only when its text is non-empty and the caption uses fewer
			// than 4 lines. A caption that has not been laid out yet reports 0 lines, so it never
			// hides the location.
			boolean isLocationVisible = !TextUtils.isEmpty(getLocationText()) && tvCaption.getLineCount() < 4;
			boolean isPoiVisible = !TextUtils.isEmpty(poi);
			boolean isCaptionVisible = !TextUtils.isEmpty(caption);

			tvLocation.setVisibility((isLocationVisible ? View.VISIBLE : View.GONE));
			lPoi.setVisibility((isPoiVisible ? View.VISIBLE : View.GONE));
			tvCaption.setVisibility((isCaptionVisible ? View.VISIBLE : View.GONE));

			if (isCaptionVisible) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tvCaption.getLayoutParams();
				// The margin starts at 7 and loses 20 for each hidden item below the caption. For
				// example, with no point of interest and no location under a two-line caption, the
				// margin is 7 - 20 - 20 = -33 in scaled units.
				params.bottomMargin = (int) getAbsoluteValue(7);

				if (!isPoiVisible) {
					params.bottomMargin -= (int) getAbsoluteValue(20);
				}
				// A caption with 4 or more lines hides the location line on its own, but this
				// subtraction does not apply then.
				if (!isLocationVisible && tvCaption.getLineCount() < 4) {
					params.bottomMargin -= (int) getAbsoluteValue(20);
				}
			}

			if (isPoiVisible) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lPoi.getLayoutParams();
				// Without the location line, the row drops to 12, the slot the location line would
				// use.
				if (isLocationVisible) {
					params.bottomMargin = (int) getAbsoluteValue(30);
				} else {
					params.bottomMargin = (int) getAbsoluteValue(12);
				}
			}
		}
	}

}
