/*
 * Draws an overlay with a 179 by 160 background image at the bottom-left, a handwritten-style
 * caption, and a two-line place label in a second font and colour. initView adds the background
 * first, then the caption and label over it, and calls updateView once. The caption and label are
 * both given the same rotation value of 11. The setters store the value through the superclass and
 * then only replace the text of a view that already exists; unlike the setters in the other
 * layouts, they do not call updateView.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout8 extends WPLayout {
	
	/**
	 * Label text used when both the POI and the location text are empty.
	 */
	private static final String EMPTY_POI = "";
	
	private LayoutTextView tvCaption;
	private LayoutTextView tvPoiLocation;
	private ImageView mainLayout;
	
	public WPLayout8(Context context) {
		super(context);
	}

	public WPLayout8(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WPLayout8(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {		
		initEnvelop();
		initCaption();
		initPoiLocation();
		updateView();
	}
	
	private void initEnvelop() {
		mainLayout = new ImageView(getContext());
		int width = (int) getAbsoluteValue(179);
		int height = (int) getAbsoluteValue(160);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mainLayout.setImageResource(R.drawable.layout_8);
		mainLayout.setLayoutParams(params);
		addView(mainLayout);
	}
	
	private void initCaption() {
		int width = (int) getAbsoluteValue(150);
		int height = (int) getAbsoluteValue(103);
		// Only the width is fixed at 150; the height wraps the text, which is limited to four
		// lines.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
		// Positioned from the top edge, 218 units down; the left and bottom padding of 22 and 20
		// adds space inside the box.
		params.topMargin = (int) getAbsoluteValue(218);
		tvCaption = new LayoutTextView(getContext());
		tvCaption.setLayoutParams(params);
		tvCaption.setPadding((int) getAbsoluteValue(22), (int) getAbsoluteValue(1), 0, (int) getAbsoluteValue(20));
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MarckScript-Regular.ttf"));
		float textSize = getAbsoluteValue(20);
		// The caption passes 0, 0 as the last two arguments, while the label passes its right edge
		// and half its height (width, height / 2).
		tvCaption.setRotate((float) 11, 0, 0);
		tvCaption.setLines(4);
		tvCaption.setTextSize(textSize);
		int color = Color.argb(255, 80, 81, 145);
		tvCaption.setTextColor(color);
		// Negative extra spacing of 6 units pulls the caption lines closer together.
		tvCaption.setLineSpacing((int) getAbsoluteValue(-6), 1);
		tvCaption.setGravity(Gravity.TOP | Gravity.LEFT);
		tvCaption.setText(caption);	
		addView(tvCaption);
	}
	
	private void initPoiLocation() {
		tvPoiLocation = new LayoutTextView(getContext());		
		int width = (int) getAbsoluteValue(167);
		int height = (int) getAbsoluteValue(43);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// 87 units from the bottom and 192 from the right place the 167 by 43 box within the left
		// part of the layout.
		int margin = (int) getAbsoluteValue(87);		
		layoutParams.bottomMargin = margin;
		margin = (int) getAbsoluteValue(192);
		layoutParams.rightMargin = margin;		
		tvPoiLocation.setLayoutParams(layoutParams);
		tvPoiLocation.setLines(2);
		tvPoiLocation.setLineSpacing(getAbsoluteValue(1), 1);
		tvPoiLocation.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		tvPoiLocation.setRotate((float) 11, width, height / 2);
		tvPoiLocation.setPadding(0, (int) getAbsoluteValue(20), (int) getAbsoluteValue(10), 0);
		tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MinionPro-Regular.otf"));
		float textSize = getAbsoluteValue(11);
		tvPoiLocation.setTextSize(textSize);
		int color = Color.argb(255, 171, 149, 78);
		tvPoiLocation.setTextColor(color);
		tvPoiLocation.setText(getPoiLocation());					
		addView(tvPoiLocation);
	}
	
	/**
	 * Same choice of text as in the other layouts, but the two parts are joined with ",\n" so that
	 * POI and location each take one of the label's two lines. For example, "Museum" and "Paris"
	 * give "Museum," on the first line and "Paris" on the second.
	 */
	private CharSequence getPoiLocation() {
		return (TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText())) ? EMPTY_POI : TextUtils.isEmpty(poi) ? getLocationText() :
			TextUtils.isEmpty(getLocationText()) ? poi : poi + ",\n" + getLocationText();
	}

	@Override
	public void setLocation(LocationObject location) {	
		super.setLocation(location);
		// Guard for calls made before initView has created the label.
		if (tvPoiLocation != null) {
			tvPoiLocation.setText(getPoiLocation());
		}
	}
	
	@Override
	public void setCaption(CharSequence caption) {
		super.setCaption(caption);
		if (tvCaption != null) {
			tvCaption.setText(caption);			
		}
	}
	
	@Override
	public void setPoi(CharSequence poi) {
		super.setPoi(poi);
		if (tvPoiLocation != null) {
			tvPoiLocation.setText(getPoiLocation());
		}
	}
}
