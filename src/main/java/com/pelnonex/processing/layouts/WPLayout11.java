/*
 * Lays fixed-position white text over a 320 by 320 unit background image: a rotated, skewed,
 * single-line caption that shrinks to fit, a POI/location label between two thin lines, and a year
 * label between two thin lines. Every child is centred horizontally and placed by a top margin
 * from the parent top, so nothing depends on the others' measured sizes. getPoiLocation merges poi
 * and location text into one label. The setters refresh the matching text and call updateView.
 * updateView only shows or hides that label.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout11 extends WPLayout {
	/**
	 * Returned by getPoiLocation when both the poi and the location text are empty.
	 */
	private static final String EMPTY_POI = "";
	private ImageView mainLayout;
	private AutoResizeTextView tvCaption;
	private LinearLayout lPoiLocation;
	private LayoutTextView tvPoiLocation;
	private LinearLayout lYear;
	private LayoutTextView tvYear;
	private ImageView ivPoiLocationLeft;
	private ImageView ivPoiLocationRight;
	private ImageView ivYearLeft;
	private ImageView ivYearRight;

	public WPLayout11(Context context) {
		super(context);
	}

	public WPLayout11(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPLayout11(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initView() {
		// need to init main_layout first to let other elements be on his top
		initMainLayout();
		initCaption();
		initPoiLocation();
		initYear();
		updateView();
	}

	private void initMainLayout() {
		mainLayout = new ImageView(getContext());
		// The background is 320 by 320 units at the parent's top-left; the top margins of the
		// other children are measured from the same top edge.
		int w = (int) getAbsoluteValue(320);
		int h = (int) getAbsoluteValue(320);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				h);
		mainLayout.setImageResource(R.drawable.layout_11);
		mainLayout.setLayoutParams(params);
		addView(mainLayout);
	}

	private void initCaption() {
		int w = (int) getAbsoluteValue(300);
		int h = (int) getAbsoluteValue(88);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				w, h);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The caption box spans 195 to 283 units from the top (195 + 88).
		layoutParams.topMargin = (int) getAbsoluteValue(195);
		tvCaption = new AutoResizeTextView(getContext());
		tvCaption.setLayoutParams(layoutParams);
		tvCaption.setPadding((int) getAbsoluteValue(5),
				(int) getAbsoluteValue(22), (int) getAbsoluteValue(5),
				(int) getAbsoluteValue(22));
		tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"Hagin Caps Medium.otf"));
		// Skew and rotation tilt the caption. The rotation is -8.1 degrees and is given the box
		// centre, w/2 and h/2, which is 150 and 44 units before scaling.
		tvCaption.setSkew(-0.135f);
		float textSize = getAbsoluteValue(30);
		tvCaption.setTextSize(textSize);
		// The single caption line starts at 30 units and can shrink down to 15 to fit the
		// 300-unit-wide box minus its 5-unit side padding.
		tvCaption.setMaxTextSize(textSize);
		float minTextSize = getAbsoluteValue(15);
		tvCaption.setMinTextSize(minTextSize);
		tvCaption.setResizeMode(1);
		tvCaption.setTextColor(Color.WHITE);
		tvCaption.setRotate(-8.1f, w / 2, h / 2);
		tvCaption.setLines(1);
		tvCaption.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		tvCaption.setText(caption);
		addView(tvCaption);
	}

	private void initPoiLocation() {
		lPoiLocation = new LinearLayout(getContext());
		lPoiLocation.setGravity(Gravity.CENTER);
		int w = (int) getAbsoluteValue(216);
		int h = (int) getAbsoluteValue(44);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				h);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) getAbsoluteValue(255);
		lPoiLocation.setLayoutParams(params);
		tvPoiLocation = new LayoutTextView(getContext());
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER;
		lparams.rightMargin = (int) getAbsoluteValue(10);
		lparams.leftMargin = (int) getAbsoluteValue(10);
		tvPoiLocation.setPadding(0, (int) getAbsoluteValue(2), 0, 0);
		// The label is capped at 85 units wide over two lines, matching getPoiLocation's newline
		// between poi and location.
		tvPoiLocation.setMaxWidth((int) getAbsoluteValue(85));
		tvPoiLocation.setLayoutParams(lparams);
		tvPoiLocation.setLines(2);
		tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "WPSUB.TTF"));
		float textSize = getAbsoluteValue(11);
		tvPoiLocation.setTextSize(textSize);
		tvPoiLocation.setTextColor(Color.WHITE);
		tvPoiLocation.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		tvPoiLocation.setText(getPoiLocation());
		ivPoiLocationLeft = new ImageView(getContext());
		// Zero width with weight 1 makes the left line and the right frame split equally whatever
		// width the text and its 10-unit margins leave.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;
		ivPoiLocationLeft.setLayoutParams(lp);
		ivPoiLocationLeft.setBackgroundResource(R.drawable.layout_lite_line);
		FrameLayout fPoiLocationRight = new FrameLayout(getContext());
		lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;
		fPoiLocationRight.setLayoutParams(lp);
		// The 21-unit right padding shortens only the right line, from its outer end, because the
		// line fills the frame's padded area.
		fPoiLocationRight.setPadding(0, 0, (int) getAbsoluteValue(21), 0);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ivPoiLocationRight = new ImageView(getContext());
		ivPoiLocationRight.setLayoutParams(fp);
		ivPoiLocationRight.setBackgroundResource(R.drawable.layout_lite_line);
		lPoiLocation.addView(ivPoiLocationLeft);
		lPoiLocation.addView(tvPoiLocation);
		fPoiLocationRight.addView(ivPoiLocationRight);
		lPoiLocation.addView(fPoiLocationRight);
		addView(lPoiLocation);
	}

	private void initYear() {
		lYear = new LinearLayout(getContext());
		lYear.setGravity(Gravity.CENTER);
		int w = (int) getAbsoluteValue(216);
		int h = (int) getAbsoluteValue(30);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,
				h);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) getAbsoluteValue(188);
		lYear.setLayoutParams(params);
		tvYear = new LayoutTextView(getContext());
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER;
		tvYear.setMaxWidth((int) getAbsoluteValue(84));
		tvYear.setLayoutParams(lparams);
		tvYear.setLines(1);
		tvYear.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"WPSUB.TTF"));
		float textSize = getAbsoluteValue(20);
		tvYear.setTextSize(textSize);
		tvYear.setTextColor(Color.WHITE);
		tvYear.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		tvYear.setText(getYear());
		FrameLayout lYearLeft = new FrameLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = (int) getAbsoluteValue(10);
		lYearLeft.setLayoutParams(lp);
		// The 44-unit left padding shortens the year's left line from its outer end, the mirror of
		// the right-side trim on the poi/location row.
		lYearLeft.setPadding((int) getAbsoluteValue(44), 0, 0, 0);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ivYearLeft = new ImageView(getContext());
		ivYearLeft.setLayoutParams(fp);
		ivYearLeft.setBackgroundResource(R.drawable.layout_lite_line);
		ivYearRight = new ImageView(getContext());
		lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = (int) getAbsoluteValue(10);
		ivYearRight.setLayoutParams(lp);
		ivYearRight.setBackgroundResource(R.drawable.layout_lite_line);
		lYearLeft.addView(ivYearLeft);
		lYear.addView(lYearLeft);
		lYear.addView(tvYear);
		lYear.addView(ivYearRight);
		addView(lYear);
	}

	/**
	 * Four cases: both empty gives EMPTY_POI, only one present gives that one, and both present
	 * gives poi, a comma, a newline and the location. For example, "Harbor" and "Old Town" become
	 * "Harbor,\nOld Town" across the label's two lines.
	 */
	private CharSequence getPoiLocation() {
		return TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText()) ? EMPTY_POI
				: TextUtils.isEmpty(poi) ? getLocationText() : TextUtils
						.isEmpty(getLocationText()) ? poi : poi + ",\n"
						+ getLocationText();
	}

	private CharSequence getYear() {
		// An int always yields text, so the year label is never empty, and updateView never hides
		// it.
		return String.valueOf(year);
	}

	@Override
	public void setLocation(LocationObject location) {
		super.setLocation(location);
		// Skips the view update when called before initView has built tvPoiLocation.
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
	public void setYear(int year) {
		super.setYear(year);
		if (tvYear != null) {
			tvYear.setText(String.valueOf(year));
			updateView();
		}
	}

	@Override
	public void updateView() {
		// Only the poi/location text is hidden, with GONE. The caption, the year and the flanking
		// lines keep their visibility, and the two weighted side pieces then share the whole row.
		if (tvPoiLocation != null) {
			boolean show = (!TextUtils.isEmpty(poi) || !TextUtils
					.isEmpty(getLocationText()));
			tvPoiLocation.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
