/*
 * Builds an overlay of two translucent circles: the larger one holds the caption and the smaller
 * one holds the point of interest joined with the location text. initView creates the circle
 * frames first and then puts a text view inside each one. It ends with updateView, which shows a
 * circle only when its text is non-empty. When both circles are shown, updateView places them at
 * fixed offsets so they overlap diagonally. When only one is shown, it centers that circle. Each
 * setter first passes the value to the base class and then refreshes the matching text view and
 * the visibility.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.view.EllipsizingTextView;

public class WPLayout4 extends WPLayout {

	/**
	 * The scaled value is used as both the width and the height of the oval and of its frame, so
	 * the drawn circle's diameter equals the scaled value.
	 */
	private static final int		BIG_CIRCLE_RADIUS	= 250;
	private static final int		BIG_CIRCLE_COLOR	= 0x99FBB52B;
	private static final int		SMALL_CIRCLE_RADIUS	= 130;
	private static final int		SMALL_CIRCLE_COLOR	= 0x99F17041;

	/**
	 * Carries the big oval as its background and hosts tvCaption; updateView hides it when the
	 * caption is empty.
	 */
	private FrameLayout				bigCircle;
	/**
	 * Carries the small oval as its background and hosts tvPoiLocation; updateView hides it when
	 * getPoiLocation returns empty text.
	 */
	private FrameLayout				smallCircle;
	private AutoResizeTextView		tvCaption;
	private TextView				tvPoiLocation;

	public WPLayout4(Context context) {
		super(context);
	}

	public WPLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		// The circles must be built first, because initCaption and initPoiLocation add their text
		// views into bigCircle and smallCircle and would otherwise find null frames.
		initBigCircle();
		initSmallCircle();
		initCaption();
		initPoiLocation();

		// Runs only after all four views exist, so its null guard passes and the first visibility
		// and placement are applied.
		updateView();
	}

	private void initBigCircle() {
		bigCircle = new FrameLayout(getContext());

		OvalShape bigCircleShape = new OvalShape();
		float bigRadius = getAbsoluteValue(BIG_CIRCLE_RADIUS);
		bigCircleShape.resize(bigRadius, bigRadius);

		ShapeDrawable shapeDrawable = new ShapeDrawable(bigCircleShape);
		shapeDrawable.getPaint().setColor(BIG_CIRCLE_COLOR);

		setBackgroundToView(bigCircle, shapeDrawable);

		// The frame is sized exactly to the oval, so the background fills it edge to edge.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) bigRadius, (int) bigRadius);
		bigCircle.setLayoutParams(params);

		addView(bigCircle);
	}

	private void initSmallCircle() {
		smallCircle = new FrameLayout(getContext());

		OvalShape smallCircleShape = new OvalShape();
		float smallRadius = getAbsoluteValue(SMALL_CIRCLE_RADIUS);
		smallCircleShape.resize(smallRadius, smallRadius);

		ShapeDrawable shapeDrawable = new ShapeDrawable(smallCircleShape);
		shapeDrawable.getPaint().setColor(SMALL_CIRCLE_COLOR);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) smallRadius, (int) smallRadius);
		smallCircle.setLayoutParams(params);

		setBackgroundToView(smallCircle, shapeDrawable);

		addView(smallCircle);
	}

	private void initCaption() {
		tvCaption = new AutoResizeTextView(getContext());
		tvCaption.setLines(4);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "BebasNeueCyrillic.ttf"));

		// The auto-resize range runs from the scaled 34 down to a third of it. For example, a
		// scaled value of 68 lets the text shrink to about 22.7 to fit four lines in the 175 by
		// 180 box.
		float textSize = getAbsoluteValue(34);
		tvCaption.setTextSize(textSize); // max size
		tvCaption.setMaxTextSize(textSize);
		tvCaption.setMinTextSize(textSize / 3); // min size
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.CENTER);

		int width = (int) getAbsoluteValue(175);
		int height = (int) getAbsoluteValue(180);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		tvCaption.setLayoutParams(params);
		// Takes the caption stored in the base class at build time; later changes arrive through
		// setCaption.
		tvCaption.setText(caption);

		bigCircle.addView(tvCaption);
	}

	private void initPoiLocation() {
		tvPoiLocation = new EllipsizingTextView(getContext());
		tvPoiLocation.setLines(4);
		tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "BebasNeueCyrillic.ttf"));
		float textSize = getAbsoluteValue(14);
		// The pixel unit is given explicitly, so the scaled value is applied as is.
		tvPoiLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tvPoiLocation.setTextColor(Color.WHITE);
		tvPoiLocation.setGravity(Gravity.CENTER);
		int width = (int) getAbsoluteValue(96);
		int height = (int) getAbsoluteValue(250);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		tvPoiLocation.setLayoutParams(params);
		tvPoiLocation.setText(getPoiLocation());

		smallCircle.addView(tvPoiLocation);
	}

	/**
	 * Skips a part when it is null or empty, so the small circle never shows a stray comma. For
	 * example, poi "Cafe" and location "Paris" give "Cafe", a comma, a line break and "Paris". If
	 * only one part is present, that part is returned alone. If both are missing, the empty result
	 * makes updateView hide the small circle.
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
				return poi + ",\n" + getLocationText();
			}
		}
	}

	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		// Before initView has run, only the base state changes; initPoiLocation later reads that
		// state through getPoiLocation.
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
		if (tvPoiLocation != null) {
			tvPoiLocation.setText(getPoiLocation());
			updateView();
		}
	}

	@Override
	public void updateView() {
		// Skips work until initView has created both frames, because the setters can call this
		// earlier.
		if (bigCircle != null && smallCircle != null) {
			Log.v(TAG, "updateView");
			boolean isBigCircleVisible = !TextUtils.isEmpty(caption);
			boolean isSmallCircleVisible = !TextUtils.isEmpty(getPoiLocation());

			bigCircle.setVisibility((isBigCircleVisible ? View.VISIBLE : View.GONE));
			smallCircle.setVisibility((isSmallCircleVisible ? View.VISIBLE : View.GONE));

			// Both visible: new params are built from the margins alone, so any CENTER_IN_PARENT
			// rule left by a single-circle state stops applying.
			if (isBigCircleVisible && isSmallCircleVisible) {
				float moveToX = getAbsoluteValue(12);
				float moveToY = getAbsoluteValue(10);

				// copied as margin params so earlier layout rules are dropped
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bigCircle.getLayoutParams();
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				params2.leftMargin = (int) moveToX;
				params2.topMargin = (int) moveToY;

				// The same variables are reused for the small circle. The big circle spans from
				// 12,10 to 262,260 in scaled units, and the small one starts at 178,182, so the
				// two overlap at the lower right of the big circle.
				moveToX = getAbsoluteValue(178);
				moveToY = getAbsoluteValue(182);

				bigCircle.setLayoutParams(params2);

				RelativeLayout.LayoutParams paramsSmall = (RelativeLayout.LayoutParams) smallCircle.getLayoutParams();
				RelativeLayout.LayoutParams params2Small = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) paramsSmall);
				params2Small.leftMargin = (int) moveToX;
				params2Small.topMargin = (int) moveToY;

				smallCircle.setLayoutParams(params2Small);
			} else {
				// With one circle visible, its horizontal margins are cleared and it is centered.
				// If neither is visible, both frames are already GONE and nothing is moved.
				if (isBigCircleVisible) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bigCircle.getLayoutParams();
					params.leftMargin = 0;
					params.rightMargin = 0;
					params.alignWithParent = true;
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					// Queues a redraw; the params are changed in place rather than replaced.
					bigCircle.postInvalidate();
				} else if (isSmallCircleVisible) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) smallCircle.getLayoutParams();
					params.leftMargin = 0;
					params.rightMargin = 0;
					params.alignWithParent = true;
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					smallCircle.postInvalidate();
				}
			}
		}
	}
}
