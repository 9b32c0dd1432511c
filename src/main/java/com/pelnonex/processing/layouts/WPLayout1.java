/*
 * Builds a bottom-anchored stack of white text over the parent: a location line at the very
 * bottom, a POI row (text between two curve images) above it, and a three-line caption above that.
 * updateView rebuilds the RelativeLayout rules from which of location, poi and caption are
 * non-empty, so hidden parts drop out of the stack. initView creates the views, places them once,
 * then registers a one-shot layout listener that re-runs updateView. The arrow decision reads
 * tvPoi's measured left edge, which is only real after layout. Each setter pushes its text and
 * calls updateView; setPoi also registers the listener again.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.view.EllipsizingTextView;

public class WPLayout1 extends WPLayout {
	/**
	 * Sizes in the units passed to getAbsoluteValue; IMAGE_WIDTH plus IMAGE_MARGIN (42 + 7 = 49)
	 * is the threshold updateView uses for the arrows.
	 */
	private static final int MARGINS_LEFT_RIGHT = 25;
	private static final int IMAGE_MARGIN = 7;
	private static final int IMAGE_HEIGHT = 7;
	private static final int IMAGE_WIDTH = 42;
	private static final int LOCATION_MARGIN_BOTTOM = 7;
	private LayoutTextView tvCaption;
	private TextView tvLocation;
	private LayoutTextView tvPoi;
	private LinearLayout lPoi;
	private ImageView ivLeft;
	private ImageView ivRight;
	/**
	 * Templates holding only size and margins; updateView copies them on every pass and adds one
	 * fresh positioning rule, so rules from an earlier pass never pile up on the live params.
	 */
	private RelativeLayout.LayoutParams captionDefaultParams;
	private RelativeLayout.LayoutParams poiDefaultParams;
	private boolean isSecondUpdate = false;
	/**
	 * Ids referenced by the RelativeLayout ABOVE rules in updateView; the caption and the poi row
	 * each stack against them.
	 */
	private static final int ID_LOCATION = 1;
	private static final int ID_CAPTION = 2;
	private static final int ID_POI = 3;

	public WPLayout1(Context context) {
		super(context);
	}

	public WPLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		initCaption();
		initLocation();
		initPoi();
		// This first pass runs before any layout, so tvPoi.getLeft() is still 0 and the arrows
		// start hidden until the post-layout pass.
		updateView();
		// We need to update view when tvPoi layout's dimensions are obtained
		updateViewAfterLayout();

	}

	private void initCaption() {
		tvCaption = new LayoutTextView(getContext());
		tvCaption.setId(ID_CAPTION);
		tvCaption.setLines(3);
		tvCaption
				.setLineSpacing(-getAbsoluteValue(27), 1.0f);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"Veles-Regular.0.9.2.otf"));
		float textSize = getAbsoluteValue(25);
		tvCaption.setTextSize(textSize);
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		tvCaption.setPadding(0, 0, 0, (int) getAbsoluteValue(22));
		int w = (int) getAbsoluteValue(270);
		captionDefaultParams = new RelativeLayout.LayoutParams(w,
				LayoutParams.WRAP_CONTENT);
		captionDefaultParams.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
		captionDefaultParams.rightMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
		// The MarginLayoutParams copy carries width, height and margins but no rules;
		// ALIGN_PARENT_BOTTOM is only the starting place until updateView swaps in params built
		// the same way.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) captionDefaultParams);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tvCaption.setLayoutParams(params);
		tvCaption.setText(caption);
		addView(tvCaption);
	}

	private void initLocation() {
		int w = (int) getAbsoluteValue(270);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				w, LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rParams.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
		rParams.rightMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
		rParams.bottomMargin = (int) getAbsoluteValue(LOCATION_MARGIN_BOTTOM);
		tvLocation = new EllipsizingTextView(getContext());
		tvLocation.setId(ID_LOCATION);
		tvLocation.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "Veles-Regular.0.9.2.otf"));
		float textSize = getAbsoluteValue(14);
		// This size is set in raw pixels, so the value from getAbsoluteValue is used as is.
		tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tvLocation.setTextColor(Color.WHITE);
		tvLocation.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				w, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// rParams, with its 7-unit bottom margin, pins the location line to the parent bottom;
		// updateView never replaces these params, only toggles visibility, so the poi row and
		// caption stack above it.
		tvLocation.setLayoutParams(rParams);
		tvLocation.setText(getLocationText());
		addView(tvLocation);
	}

	private void initPoi() {
		lPoi = new LinearLayout(getContext());
		lPoi.setOrientation(LinearLayout.HORIZONTAL);
		lPoi.setGravity(Gravity.CENTER);
		int w = (int) getAbsoluteValue(270);
		int h = (int) getAbsoluteValue(37);
		poiDefaultParams = new RelativeLayout.LayoutParams(w, h);
		poiDefaultParams.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
		poiDefaultParams.rightMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) poiDefaultParams);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lPoi.setLayoutParams(rParams);
		lPoi.setId(ID_POI);
		tvPoi = new LayoutTextView(getContext());
		tvPoi.setLines(1);
		tvPoi.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"Veles-Regular.0.9.2.otf"));
		float textSize = getAbsoluteValue(18);
		tvPoi.setTextSize(textSize);
		tvPoi.setTextColor(Color.WHITE);
		tvPoi.setGravity(Gravity.CENTER);
		tvPoi.setPadding((int) getAbsoluteValue(5), 0,
				(int) getAbsoluteValue(5), (int) getAbsoluteValue(2));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		tvPoi.setLayoutParams(layoutParams);
		tvPoi.setText(poi);
		// Each curve image is 42 by 7 units; ivLeft takes its margin on the right and ivRight on
		// the left, so both gaps face the text.
		int ivw = (int) getAbsoluteValue(IMAGE_WIDTH);
		int ivh = (int) getAbsoluteValue(IMAGE_HEIGHT);
		int margin = (int) getAbsoluteValue(IMAGE_MARGIN);
		ivLeft = new ImageView(getContext());
		LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(ivw, ivh);
		ivLp.rightMargin = margin;
		ivLp.gravity = Gravity.CENTER;
		ivLeft.setLayoutParams(ivLp);
		ivLeft.setImageResource(R.drawable.layout_curve_line);
		Log.v(TAG, "ivw = " + ivw + " ivh = " + ivh + " margin = " + margin);
		ivRight = new ImageView(getContext());
		ivLp = new LinearLayout.LayoutParams(ivw, ivh);
		ivLp.gravity = Gravity.CENTER;
		ivLp.leftMargin = margin;
		ivRight.setLayoutParams(ivLp);
		ivRight.setImageResource(R.drawable.layout_curve_line);
		addView(lPoi);
		// The row order left image, text, right image means tvPoi.getLeft() already includes
		// ivLeft's width and margin when the row has room.
		lPoi.addView(ivLeft);
		lPoi.addView(tvPoi);
		lPoi.addView(ivRight);

	}

	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		if (tvLocation != null) {
			tvLocation.setText(getLocationText());
			// A change in location text can show or hide the bottom line, which moves the poi row
			// and caption, so the rules are rebuilt.
			updateView();
		}
	}

	@Override
	public void setCaption(CharSequence caption) {
		super.setCaption(caption);
		if (tvCaption != null) {
			tvCaption.setText(caption);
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
			// New poi text changes tvPoi's width and thus its left edge, so the arrow check must
			// run again once the next layout has measured it.
			updateViewAfterLayout();
		}
	}

	/**
	 * Each call adds a separate listener to tvPoi's view tree; every one runs updateView once
	 * after a layout and then removes itself.
	 */
	private void updateViewAfterLayout() {
		tvPoi.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Runs once after the next layout, when tvPoi has a real left edge, so
						// the arrow check sees measured positions; the listener then removes
						// itself so later layouts do not re-run it.
						updateView();
						// Below API level 16 the removal method is removeGlobalOnLayoutListener,
						// because removeOnGlobalLayoutListener does not exist there.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							tvPoi.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						else {
							tvPoi.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	@Override
	public void updateView() {
		// Public and also reached from the setters, so it does nothing until initView has created
		// all three views.
		if ((tvCaption == null) || (tvLocation == null) || (lPoi == null))
			return;

		Log.v(TAG, "updateView");
		boolean showLocation = !TextUtils.isEmpty(getLocationText());
		boolean showPoi = !TextUtils.isEmpty(poi);
		boolean showCaption = !TextUtils.isEmpty(caption);
		tvLocation.setVisibility(showLocation ? View.VISIBLE : View.GONE);
		lPoi.setVisibility(showPoi ? View.VISIBLE : View.INVISIBLE);
		tvCaption.setVisibility(showCaption ? View.VISIBLE : View.GONE);
		if (showPoi) {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) poiDefaultParams);
			if (showLocation) {
				p.addRule(RelativeLayout.ABOVE, ID_LOCATION);
			} else {
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			// With the location shown, the row is pulled 3 units down toward the location line;
			// without it, the row sits 6 units above the parent bottom.
			p.bottomMargin = (int) (showLocation ? getAbsoluteValue(-3)
					: getAbsoluteValue(6));
			// getLeft() is tvPoi's offset inside lPoi. A value below 49 units means the text
			// starts where ivLeft and its margin should be, so both arrows are hidden. Before the
			// first layout it is 0, which also hides them.
			boolean showArrows = tvPoi.getLeft() < getAbsoluteValue(49) ? false
					: true;
			if (showArrows) {
				ivLeft.setVisibility(View.VISIBLE);
				ivRight.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the arrows' space, so tvPoi's left edge stays put and the next
				// pass reaches the same answer; GONE would shift the text and flip the check.
				ivLeft.setVisibility(View.INVISIBLE);
				ivRight.setVisibility(View.INVISIBLE);
			}
			lPoi.setLayoutParams(p);
		}
		if (showCaption) {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) captionDefaultParams);
			// The caption stacks on the nearest shown element below it. It overlaps the poi row by
			// 10 units, sits 4 units above the location line, or sits 21 units above the parent
			// bottom when neither is shown.
			if (showPoi) {
				p.addRule(RelativeLayout.ABOVE, ID_POI);
				p.bottomMargin = (int) getAbsoluteValue(-10);
			} else if (showLocation) {
				p.addRule(RelativeLayout.ABOVE, ID_LOCATION);
				p.bottomMargin = (int) getAbsoluteValue(4);
			} else {
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				p.bottomMargin = (int) getAbsoluteValue(21);
			}
			tvCaption.setLayoutParams(p);
		}
	}
}
