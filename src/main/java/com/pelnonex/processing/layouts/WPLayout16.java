/*
 * Draws a caption, three thin horizontal lines and a two-row block for the poi and the location,
 * all 200 units wide and centered horizontally. initView builds the wrapper, the caption and the
 * poi and location rows inside the wrapper, then the lines, which are added last so they draw
 * above the text views, and finally calls updateView. Each setter stores its value through the
 * base class and, once its view exists, resets that view's text and reruns updateView. updateView
 * hides each empty text view and shows each line only when text beside it is visible, so with no
 * text none of these views show. onLayout only adds a log entry to each layout pass.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout16 extends WPLayout {

	private AutoResizeTextView tvCaption;
	private LayoutTextView tvPoi;
	private LayoutTextView tvLocation;
	private ImageView ivLineTop;
	private ImageView ivLineCenter;
	private ImageView ivLineBottom;
	private LinearLayout lWrapper;
	private ImageView background;

	public WPLayout16(Context context) {
		super(context);
	}
	
	public WPLayout16(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WPLayout16(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		initWrapper();
		initCaption();
		initPoi();
		initLocation();
		initLines();
		updateView();
	}
	
	private void initLines() {
		int width = (int) getAbsoluteValue(200);
		// Half a unit can truncate to 0 in the int cast, and a 0-pixel line would not show, so the
		// height is raised to at least 1; for example, 0.75 casts to 0 and becomes 1.
		int height = (int) getAbsoluteValue(0.5f);
		height = height < 1 ? 1 : height;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(CENTER_HORIZONTAL);
		// The lines sit 80, 157 and 240 units from the top. The center line is just above the
		// wrapper's top at 160, and the bottom line is near the wrapper's lower edge at 160 + 82 =
		// 242.
		params.topMargin = (int) getAbsoluteValue(80);
		ivLineTop = new ImageView(getContext());
		ivLineTop.setLayoutParams(params);
		ivLineTop.setBackgroundResource(R.drawable.layout_lite_line);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
		params2.addRule(CENTER_HORIZONTAL);
		params2.topMargin = (int) getAbsoluteValue(157);
		ivLineCenter = new ImageView(getContext());
		ivLineCenter.setLayoutParams(params2);
		ivLineCenter.setBackgroundResource(R.drawable.layout_lite_line);
		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width, height);
		params3.addRule(CENTER_HORIZONTAL);
		params3.topMargin = (int) getAbsoluteValue(240);
		ivLineBottom = new ImageView(getContext());
		ivLineBottom.setLayoutParams(params3);
		ivLineBottom.setBackgroundResource(R.drawable.layout_lite_line);
		
		addView(ivLineTop);
		addView(ivLineCenter);
		addView(ivLineBottom);
	}

	private void initWrapper() {
		lWrapper = new LinearLayout(getContext());
		lWrapper.setOrientation(LinearLayout.VERTICAL);
		lWrapper.setGravity(Gravity.CENTER);
		int width = (int) getAbsoluteValue(200);
		int height = (int) getAbsoluteValue(82);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The poi and location wrapper spans 160 to 242 units from the top. Its CENTER gravity
		// keeps the visible rows centered when one of them is GONE.
		params.topMargin = (int) getAbsoluteValue(160);
		lWrapper.setLayoutParams(params);
		addView(lWrapper);
	}

	private void initCaption() {
		int width = (int) getAbsoluteValue(200);
		int height = (int) getAbsoluteValue(82);
		// Unlike the wrapper and the lines, the caption is placed by its distance from the bottom,
		// 160 units, so where it sits depends on the parent's height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.bottomMargin = (int) getAbsoluteValue(160);
		tvCaption = new AutoResizeTextView(getContext());
		tvCaption.setLayoutParams(params);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Intro.otf"));
		float textSize = getAbsoluteValue(23);
		tvCaption.setTextSize(textSize);
		float minSize = getAbsoluteValue(10);
		// The text starts at 23 units with a floor of 10 units, inside an 82-unit box that loses
		// 10 units of padding at the top and at the bottom.
		tvCaption.setMinTextSize(minSize);
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.CENTER);
		tvCaption.setText(caption);
		tvCaption.setPadding(0, (int) getAbsoluteValue(10), 0, (int) getAbsoluteValue(10));
		addView(tvCaption);
	}

	private void initPoi() {
		tvPoi = new LayoutTextView(getContext());
		int width = (int) getAbsoluteValue(200);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Negative top margins, -5 for the poi and -2 for the location, tighten the gaps between
		// the stacked rows.
		params.topMargin = (int) getAbsoluteValue(-5);
		tvPoi.setLayoutParams(params);
		tvPoi.setMaxWidth((int) getAbsoluteValue(200));
		tvPoi.setLines(1);
		tvPoi.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "UNVR65X.TTF"));
		float textSize = getAbsoluteValue(14);
		tvPoi.setTextSize(textSize);
		tvPoi.setTextColor(Color.WHITE);
		tvPoi.setGravity(Gravity.CENTER);
		tvPoi.setText(poi);
		lWrapper.addView(tvPoi);
	}

	private void initLocation() {
		tvLocation = new LayoutTextView(getContext());
		int width = (int) getAbsoluteValue(200);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.topMargin = (int) getAbsoluteValue(-2);
		tvLocation.setLayoutParams(params);
		tvLocation.setMaxWidth((int) getAbsoluteValue(200));
		tvLocation.setLines(1);
		tvLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "UNVR55X.TTF"));
		float textSize = getAbsoluteValue(10);
		tvLocation.setTextSize(textSize);
		tvLocation.setTextColor(Color.WHITE);
		tvLocation.setGravity(Gravity.CENTER);
		tvLocation.setText(getLocationText());
		lWrapper.addView(tvLocation);
	}
	
	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Log.v(TAG, "onLayout");
	}
	
	@Override
	public void updateView() {
		// These views are used only after initView has run through to initLines, and lWrapper
		// being non-null is the only check made.
		if (lWrapper != null) {
			boolean poiVisible = !TextUtils.isEmpty(poi);
			tvPoi.setVisibility(poiVisible ? View.VISIBLE : View.GONE);
			
			boolean locationVisible = !TextUtils.isEmpty(getLocationText());
			tvLocation.setVisibility(locationVisible ? View.VISIBLE : View.GONE);
			
			// The bottom line follows the poi/location rows, the top line follows the caption, and
			// the center line shows when any text shows. A caption alone shows the top and center
			// lines; a poi alone shows the center and bottom lines.
			boolean lineBottomVisible = locationVisible || poiVisible;
			ivLineBottom.setVisibility(lineBottomVisible ? View.VISIBLE : View.GONE);
			
			boolean captionVisible = !TextUtils.isEmpty(caption);
			tvCaption.setVisibility(captionVisible ? View.VISIBLE : View.GONE);
			
			boolean lineTopVisible = captionVisible;
			ivLineTop.setVisibility(lineTopVisible ? View.VISIBLE : View.GONE);
			
			boolean lineCenterVisible = captionVisible || poiVisible || locationVisible;
			ivLineCenter.setVisibility(lineCenterVisible ? View.VISIBLE : View.GONE);
		}
	}

}
