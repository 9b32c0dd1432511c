/*
 * Draws one uppercase text block at the left edge, vertically centered, built from the caption,
 * poi and location text, with a shadow image stretched behind it. initView builds the views once
 * through initCaption and then calls updateView. Each setter lets the base class store its value
 * first, then rebuilds the text through getText and reruns updateView. updateView hides the shadow
 * whenever the joined text is empty.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout12 extends WPLayout {

	private static final int ID_TEXT = 1;
	private static final int ID_WRAPPER = 2;
	private ImageView ivShadow;
	private AutoResizeTextView tvText;
	
	public WPLayout12(Context context) {
		super(context);
	}

	public WPLayout12(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout12(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initView() {
		initCaption();
		updateView();
	}
	
	private void initCaption() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		layoutParams.addRule(CENTER_VERTICAL);
		LinearLayout lWrapper = new LinearLayout(getContext());
		lWrapper.setLayoutParams(layoutParams);
		lWrapper.setId(ID_WRAPPER);
		
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The same margin sits inside the wrapper on all four sides, so the wrapper is larger than
		// the text by that amount on each side, and so is the shadow aligned to it.
		int margin = (int) getAbsoluteValue(22);
		layoutParams1.bottomMargin = margin;
		layoutParams1.rightMargin = margin;
		layoutParams1.topMargin = margin;
		layoutParams1.leftMargin = margin;
		tvText = new AutoResizeTextView(getContext());
		tvText.setLayoutParams(layoutParams1);
		tvText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "neucha.otf"));
		float maxSize = getAbsoluteValue(14);
		tvText.setTextSize(maxSize);
		tvText.setMaxTextSize(maxSize);
		// The text may shrink to a third of its starting size; for example, a maxSize of 42 gives
		// a floor of 14.
		tvText.setMinTextSize(maxSize / 3);
		tvText.setTextColor(Color.WHITE);
		tvText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tvText.setText(getText());
		tvText.setId(ID_TEXT);
		
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning all four edges to the wrapper sizes the shadow to the wrapper's bounds, and
		// FIT_XY then fills that box without keeping the image's aspect ratio.
		layoutParams2.addRule(ALIGN_LEFT, ID_WRAPPER);
		layoutParams2.addRule(ALIGN_TOP, ID_WRAPPER);
		layoutParams2.addRule(ALIGN_RIGHT, ID_WRAPPER);
		layoutParams2.addRule(ALIGN_BOTTOM, ID_WRAPPER);
		ivShadow = new ImageView(getContext());
		ivShadow.setLayoutParams(layoutParams2);
		ivShadow.setImageResource(R.drawable.layout_zen_shadow);
		ivShadow.setScaleType(ImageView.ScaleType.FIT_XY);
		// setScaleX and setScaleY exist from API 11, so older devices draw the shadow at the
		// wrapper's exact size. The default pivot is the view's center, so a 1.5 scale spreads the
		// shadow 25% of its size past each edge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ivShadow.setScaleX(1.5f);
			ivShadow.setScaleY(1.5f);
		}
		// The shadow is added before the wrapper so that it draws beneath the text.
		addView(ivShadow);
		addView(lWrapper);
		lWrapper.addView(tvText);
	}
	
	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		// Until initView has created tvText, only the base class stores the value, and initCaption
		// reads it later through getText.
		if (tvText != null) {
			tvText.setText(getText());
			updateView();
		}
	}
	
	@Override
	public void setCaption(CharSequence caption) {
		super.setCaption(caption);
		if (tvText != null) {
			tvText.setText(getText());
			updateView();
		}
	}
	
	@Override
	public void setPoi(CharSequence poi) {
		super.setPoi(poi);
		if (tvText != null) {
			tvText.setText(getText());
			updateView();
		}
	}

	/**
	 * Joins the caption, a line break, the "//  " marker, the poi, ", " and the location text,
	 * adding each separator only when text follows it, then uppercases the result. Caption "Hi",
	 * poi "Cafe" and location "Rome" give "HI", a line break, then "//  CAFE, ROME". A location of
	 * "Rome" alone gives "//  ROME", and all parts empty give "".
	 */
	private CharSequence getText() {
		StringBuilder text = new StringBuilder();
		boolean captionEmpty = TextUtils.isEmpty(caption);
		if (!captionEmpty) {
			text.append(caption);
			if (!TextUtils.isEmpty(poi) || !TextUtils.isEmpty(getLocationText())) {
				text.append("\n");
			}
		}
		if (!TextUtils.isEmpty(poi) || !TextUtils.isEmpty(getLocationText())) {
			text.append("//  ");
		}
		if (!TextUtils.isEmpty(poi)) {
			text.append(poi);
			if (!TextUtils.isEmpty(getLocationText())) {
				text.append(", ");
			}
		}
		if (!TextUtils.isEmpty(getLocationText())) {
			text.append(getLocationText());
		}
		return text.toString().toUpperCase();
	}

	@Override
	public void updateView() {
		if (ivShadow != null) {
			// The shadow follows the freshly joined text, so it disappears when caption, poi and
			// location are all empty.
			if (TextUtils.isEmpty(getText())) {
				ivShadow.setVisibility(View.GONE);
			} else {
				ivShadow.setVisibility(View.VISIBLE);
			}
		}
	}
}
