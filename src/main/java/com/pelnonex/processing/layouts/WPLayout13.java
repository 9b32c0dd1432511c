/*
 * Draws a fixed background image with a one-line caption band near its bottom, flanked by two
 * small dots, and lays the location text over the image rotated and skewed. initView builds the
 * background, the caption row and the location view in that order, so the later views draw over
 * the image, then calls updateView. setLocation and setCaption store the value through the base
 * class and, once the matching view exists, push the new text and rerun updateView. No view here
 * shows the poi value. Only the location view changes visibility; the caption row stays visible
 * even when the caption is empty.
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

public class WPLayout13 extends WPLayout {

	/**
	 * Dot size and dot margins are in the same layout units as the other dimensions: they pass
	 * through getAbsoluteValue and are truncated to whole pixels.
	 */
	private static final int IMAGE_WIDTH = 4;
	private static final int IMAGE_HEIGHT = 4;
	private static final int IMAGE_MARGIN_OUTER = 10;
	private static final int IMAGE_MARGIN_INNER = 5;
	private ImageView mainLayout;
	private LayoutTextView tvLocation;
	private LayoutTextView tvCaption;
	private ImageView ivLeft;
	private ImageView ivRight;
	private LinearLayout lCaption;
	private static final int ID_CAPTION = 2;
	private static final int ID_LOCATION = 1;
	
	public WPLayout13(Context context) {
		super(context);
	}
	
	public WPLayout13(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WPLayout13(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		initMainLayout();
		initCaption();
		initLocation();
		updateView();
	}
	
	private void initMainLayout() {
		mainLayout = new ImageView(getContext());
		int width = (int) getAbsoluteValue(320);
		int height = (int) getAbsoluteValue(320);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		mainLayout.setImageResource(R.drawable.layout_13);
		mainLayout.setLayoutParams(params);
		addView(mainLayout);
	}
	
	private void initCaption() {
		lCaption = new LinearLayout(getContext());
		lCaption.setOrientation(LinearLayout.HORIZONTAL);
		lCaption.setGravity(Gravity.CENTER);
		int width = (int) getAbsoluteValue(320);
		int height = (int) getAbsoluteValue(40);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(CENTER_HORIZONTAL);
		// The 40-unit band starts 279 units from the top, so it ends at 319, inside the 320-unit
		// background.
		params.topMargin = (int) getAbsoluteValue(279);
		lCaption.setLayoutParams(params);
		lCaption.setId(ID_CAPTION);
		
		tvCaption = new LayoutTextView(getContext());
		tvCaption.setLines(1);
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "WPSUB.TTF"));
		float textSize = getAbsoluteValue(13.5F);
		tvCaption.setTextSize(textSize);
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;
		tvCaption.setLayoutParams(params2);
		tvCaption.setText(caption);
		
		width = (int) getAbsoluteValue(IMAGE_WIDTH);
		height = (int) getAbsoluteValue(IMAGE_HEIGHT);
		int outerMargin = (int) getAbsoluteValue(IMAGE_MARGIN_OUTER);
		int innerMargin = (int) getAbsoluteValue(IMAGE_MARGIN_INNER);
		ivLeft = new ImageView(getContext());
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(width, height);
		params3.gravity = Gravity.CENTER;
		// The two dots mirror each other, with 10 units toward the band's outer edge and 5 toward
		// the caption. The row's CENTER gravity then centers dot, caption and dot as a group.
		params3.rightMargin = innerMargin;
		params3.leftMargin = outerMargin;
		ivLeft.setLayoutParams(params3);
		ivLeft.setBackgroundResource(R.drawable.layout_border_point_small);
		
		ivRight = new ImageView(getContext());
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(width, height);
		params4.gravity = Gravity.CENTER;
		params4.leftMargin = innerMargin;
		params4.rightMargin = outerMargin;
		ivRight.setLayoutParams(params4);
		ivRight.setBackgroundResource(R.drawable.layout_border_point_small);
		
		addView(lCaption);
		lCaption.addView(ivLeft);
		lCaption.addView(tvCaption);
		lCaption.addView(ivRight);
	}
	
	private void initLocation() {
		int width = (int) getAbsoluteValue(236);
		int height = (int) getAbsoluteValue(120);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(ALIGN_PARENT_TOP);
		// The box is 236 by 120 units and placed 142 units down. Its uneven padding of 21 left, 45
		// top, 10 right and 35 bottom leaves a text area of 205 by 40 units before rotation.
		params.topMargin = (int) getAbsoluteValue(142);
		tvLocation = new LayoutTextView(getContext());
		tvLocation.setLayoutParams(params);
		tvLocation.setPadding((int) getAbsoluteValue(21), (int) getAbsoluteValue(45), (int) getAbsoluteValue(10), (int) getAbsoluteValue(35));
		tvLocation.setLines(1);
		tvLocation.setEllipsisMode(2);
		tvLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "WPSUB.TTF"));
		float textSize = getAbsoluteValue(28);
		tvLocation.setTextSize(textSize);
		tvLocation.setTextColor(Color.BLACK);
		tvLocation.setGravity(Gravity.CENTER);
		float rotate = -20.5f;
		// The pivot is half the box's pixel width and height, so the text turns 20.5 degrees
		// around the middle of its box rather than around a corner.
		tvLocation.setRotate(rotate, width / 2, height / 2);
		tvLocation.setSkew(-0.37f);
		tvLocation.setText(getLocationText());
		addView(tvLocation);		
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
	protected String getLocationText() {
		if(location != null) {
			if(location.city == null && location.name != null) {
				return location.name;
			} else if (location.city == null) {
				return "";
			} else {
				return location.city.trim();
			}
		} else {
			return "";
		}
	}

	@Override
	public void updateView() {
		if (tvLocation != null) {
			// A null location, or one that getLocationText turns into an empty string, removes the
			// rotated text with GONE.
			boolean locationVisible = (location != null && !TextUtils.isEmpty(getLocationText()));
			tvLocation.setVisibility(locationVisible ? View.VISIBLE : View.GONE);
		}
	}
}
