/*
 * Draws an overlay with a 320-unit square background image and a single white, right-aligned
 * caption near its top; this layout shows no location or POI. initView adds the background before
 * the caption so that the text draws on top, then calls updateView.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout9 extends WPLayout {
	
	/**
	 * Combined with an extra 48 below to form the caption's left margin.
	 */
	private static final int MARGINS_LEFT_RIGHT = 35;
	private static final int ID_CAPTION = 2;
	
	private AutoResizeTextView tvCaption;
	private ImageView ivMainLayout;
	
	public WPLayout9(Context context) {
		super(context);
	}

	public WPLayout9(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WPLayout9(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {		
		initMainLayout();
		initCaption();
		updateView();
	}
	
	private void initMainLayout() {
		ivMainLayout = new ImageView(getContext());
		int width = (int) getAbsoluteValue(320);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);		
		ivMainLayout.setImageResource(R.drawable.layout_9);
		ivMainLayout.setLayoutParams(params);
		addView(ivMainLayout);
	}
	
	private void initCaption() {
		int width = (int) getAbsoluteValue(209);
		int maxHeight = (int) getAbsoluteValue(139);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);		
		// A left margin of 35 + 48 = 83 plus the 209-unit width ends at 292, leaving 28 units
		// before the right edge of the 320-unit background.
		params.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT + 48);
		params.topMargin = (int) getAbsoluteValue(39);
		tvCaption = new AutoResizeTextView(getContext());
		tvCaption.setLayoutParams(params);
		// Gives the caption a fixed view id of 2.
		tvCaption.setId(ID_CAPTION);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "AdventureC.otf"));
		float textSize = getAbsoluteValue(25);		
		tvCaption.setTextSize(textSize);
		tvCaption.setMaxTextSize(textSize);
		tvCaption.setMinTextSize(textSize / 3);
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.RIGHT);
		// Text starts at 25 units and may shrink to a third of that size to fit within 139 units
		// of height.
		tvCaption.setMaxHeight(maxHeight);
		tvCaption.setText(caption);		
		addView(tvCaption);
	}

	/**
	 * The body is empty, so location changes have no effect here; the superclass method is not
	 * called.
	 */
	@Override
	public void setLocation(LocationObject location) {
		
	}
	
	@Override
	public void setCaption(CharSequence caption) {
		super.setCaption(caption);
		if (tvCaption != null) {
			tvCaption.setText(caption);
			// Forces a redraw of the caption after the text change; this setter does not call
			// updateView.
			tvCaption.invalidate();
		}
	}
	
	/**
	 * The body is empty, so POI changes are ignored and are not passed to the superclass.
	 */
	@Override
	public void setPoi(CharSequence poi) {
		
	}
}
