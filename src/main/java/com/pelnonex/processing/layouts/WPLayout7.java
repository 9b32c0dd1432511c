/*
 * Draws a wallpaper overlay on a 320-unit square background image, with an auto-shrinking caption
 * in its bottom-left corner and a one-line place label to the right between two thin rules.
 * initView builds the views in a fixed order: the background is added first so that later views
 * draw over it, and updateView runs once they all exist. The setters pass each new value to the
 * superclass first, since getPoiLocation and the init methods read the inherited caption and poi
 * fields, then refresh the text and call updateView. All sizes go through getAbsoluteValue.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout7 extends WPLayout {

	/**
	 * Text the place label shows when both the POI and the location text are empty.
	 */
	private static final String EMPTY_POI = "This is amazing";

	private AutoResizeTextView tvCaption;
	private ImageView mainLayout;
	private LinearLayout lPoiLocation;
	private LayoutTextView tvPoiLocation;
	private ImageView leftLine;
	private ImageView rightLine;
	
	public WPLayout7(Context context) {
		super(context);
	}

	public WPLayout7(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WPLayout7(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {		
		// Order matters: views added later draw on top, so the background must be added first.
		initMainLayout();
		initCaption();
		initPoiLocation();
		updateView();
	}
	
	private void initMainLayout() {
		mainLayout = new ImageView(getContext());
		int width = (int) getAbsoluteValue(320);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		mainLayout.setImageResource(R.drawable.layout_7);
		mainLayout.setLayoutParams(params);
		addView(mainLayout);
	}
	
	/**
	 * The caption gets a fixed 125 by 103 box, 9 units from the left and 12 from the bottom, and
	 * may use up to five lines.
	 */
	private void initCaption() {
		int width = (int) getAbsoluteValue(125);
		int height = (int) getAbsoluteValue(103);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int margin = (int) getAbsoluteValue(9);
		params.leftMargin = margin ;
		margin = (int) getAbsoluteValue(12);		
		params.bottomMargin = margin;
		tvCaption = new AutoResizeTextView(getContext());
		tvCaption.setFlexibleTextSize(false);
		tvCaption.setLayoutParams(params);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "YesevaOne-Regular.ttf"));
		float textSize = getAbsoluteValue(18);		
		tvCaption.setLines(5);
		tvCaption.setTextSize(textSize);
		// The text starts at the maximum size and may shrink to one third of it, so a start of 18
		// units gives a floor of 6.
		tvCaption.setMaxTextSize(textSize);
		tvCaption.setMinTextSize(textSize / 3);
		tvCaption.setTextColor(Color.BLACK);
		tvCaption.setGravity(Gravity.CENTER);
		tvCaption.setMaxHeight(height);
		tvCaption.setText(caption);		
		addView(tvCaption);
	}
	
	/**
	 * The label row is 167 by 20 units, anchored bottom-right with 99 units below it and 10 to its
	 * right; height is reused for both margins.
	 */
	private void initPoiLocation() {
		lPoiLocation = new LinearLayout(getContext());
		lPoiLocation.setGravity(Gravity.CENTER);
		int width = (int) getAbsoluteValue(167);
		int height = (int) getAbsoluteValue(20);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		height = (int) getAbsoluteValue(99);		
		layoutParams.bottomMargin = height;
		height = (int) getAbsoluteValue(10);
		layoutParams.rightMargin = height;		
		lPoiLocation.setLayoutParams(layoutParams);
		
		tvPoiLocation = new LayoutTextView(getContext());	
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		params.gravity= Gravity.CENTER_VERTICAL;
		// Capped at 130 of the row's 167 units, so about 37 units stay for the two rules and their
		// 5-unit gaps.
		tvPoiLocation.setMaxWidth((int) getAbsoluteValue(130));
		tvPoiLocation.setLayoutParams(params);
		tvPoiLocation.setLines(1);
		tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "YesevaOne-Regular.ttf"));
		float textSize = getAbsoluteValue(8);
		tvPoiLocation.setTextSize(textSize);
		tvPoiLocation.setTextColor(Color.BLACK);		
		tvPoiLocation.setGravity(Gravity.CENTER);
		tvPoiLocation.setText(getPoiLocation());
		
		leftLine = new ImageView(getContext());
		height = (int) getAbsoluteValue(1);
		// Zero width with weight 1 on both rules: they split the space the text leaves over
		// equally, which keeps the text centred between them.
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(0, height);
		lineParams.weight = 1;
		lineParams.gravity = Gravity.CENTER_VERTICAL;
		lineParams.rightMargin = (int) getAbsoluteValue(5);
		leftLine.setLayoutParams(lineParams);
		leftLine.setBackgroundResource(R.drawable.layout_line_black);
		
		rightLine = new ImageView(getContext());
		lineParams = new LinearLayout.LayoutParams(0, height);
		lineParams.weight = 1;
		lineParams.gravity = Gravity.CENTER_VERTICAL;
		lineParams.leftMargin = (int) getAbsoluteValue(5);
		rightLine.setLayoutParams(lineParams);
		rightLine.setBackgroundResource(R.drawable.layout_line_black);
		
		// Adding order sets the left-to-right order: rule, text, rule.
		lPoiLocation.addView(leftLine);
		lPoiLocation.addView(tvPoiLocation);
		lPoiLocation.addView(rightLine);
		addView(lPoiLocation);
	}
	
	/**
	 * Joins POI and location with ", " when both are present, e.g. "Museum" and "Paris" give
	 * "Museum, Paris"; an empty POI gives just "Paris", an empty location gives just "Museum", and
	 * both empty give EMPTY_POI. getLocationText is called up to three times per evaluation.
	 */
	private CharSequence getPoiLocation() {
		return (TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText())) ? EMPTY_POI : TextUtils.isEmpty(poi) ? getLocationText() :
			TextUtils.isEmpty(getLocationText()) ? poi : poi + ", " + getLocationText();
	}

	@Override
	public void setLocation(LocationObject location) {	
		super.setLocation(location);
		// The views exist only after initView; before that the value is only stored by the
		// superclass and the init methods pick it up later.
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
}
