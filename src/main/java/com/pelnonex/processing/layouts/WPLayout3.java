/*
 * Lays out a caption centred in the view, with an opening quote image above its left side and a
 * closing quote image below its right side, plus poi and location text along the bottom. The quote
 * images are placed with ABOVE and BELOW rules against the caption's ID and are shown or hidden
 * with it. setPoi appends a comma to the poi when location text is present, so the two read as one
 * phrase. updateView hides empty texts, then rebuilds the poi and location layout params. They sit
 * side by side on one centred line when both are present and their combined width fits within 250
 * base units; otherwise they are stacked and centred.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.view.EllipsizingTextView;

public class WPLayout3 extends WPLayout {
    private static final int ID_LOCATION = 1;
    /**
     * The quote images' ABOVE and BELOW rules refer to this ID, so the caption must keep it.
     */
    private static final int ID_CAPTION = 2;
    private static final int ID_POI = 3;

    private static final int IMAGE_WIDTH = 55;
    private static final int IMAGE_HEIGHT = 58;
    private static final int IMAGE_HORIZONTAL_MARGIN = 15;
    private static final int IMAGE_VERTICAL_MARGIN = 10;

    /**
     * Horizontal margin in base units, shared by the caption, the poi and the location.
     */
    private static final int MARGINS_LEFT_RIGHT = 35;

    private AutoResizeTextView tvCaption;
    private TextView tvLocation;
    private LayoutTextView tvPoi;
    private ImageView ivTopQuote;
    private ImageView ivBottomQuote;

    public WPLayout3(Context context) {
        super(context);
    }

    public WPLayout3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WPLayout3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        initCaption();
        initLocation();
        initPoi();
        initQuotes();
        updateView();
    }

    private void initCaption() {
        tvCaption = new AutoResizeTextView(getContext());
        tvCaption.setId(ID_CAPTION);
        // Line spacing adds a fixed 6 scaled units to each line instead of multiplying the line
        // height.
        tvCaption.setLineSpacing(getAbsoluteValue(6), 1f);
        tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Intro.otf"));

        float textSize = getAbsoluteValue(30);
        tvCaption.setTextSize(textSize);
        tvCaption.setMaxTextSize(textSize);
        tvCaption.setMinTextSize(textSize/3);

        tvCaption.setTextColor(Color.WHITE);
        tvCaption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Leaves 10 units empty at the caption's bottom, where the closing quote overlaps it
        // through a negative top margin in initQuotes.
        tvCaption.setPadding(0, 0, 0, (int)getAbsoluteValue(10));

        int width = (int) getAbsoluteValue(250);
        int maxHeight = (int) getAbsoluteValue(160);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centred both ways; the caption's height follows its text, up to the 160-unit maxHeight.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
        params.rightMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);

        tvCaption.setLayoutParams(params);
        tvCaption.setMaxHeight(maxHeight);
        tvCaption.setText(caption);
        addView(tvCaption);
    }

    private void initLocation() {
        int width = (int) getAbsoluteValue(250);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
        params.rightMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);

        tvLocation = new EllipsizingTextView(getContext());
        tvLocation.setLayoutParams(params);
        tvLocation.setLines(1);
        tvLocation.setId(ID_LOCATION);
        tvLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MetaBookC-Roman.otf"));

        float textSize = getAbsoluteValue(14);
        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        tvLocation.setTextColor(Color.WHITE);
        tvLocation.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tvLocation.setText(getLocationText());

        addView(tvLocation);
    }

    private void initPoi() {
        int width = (int) getAbsoluteValue(250);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
        params.rightMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);

        tvPoi = new LayoutTextView(getContext());
        tvPoi.setLines(1);
        tvPoi.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MetaBookC-Roman.otf"));

        float textSize = getAbsoluteValue(14);
        tvPoi.setTextSize(textSize);

        tvPoi.setTextColor(Color.WHITE);
        tvPoi.setGravity(Gravity.CENTER);

        tvPoi.setLayoutParams(params);
        tvPoi.setText(poi);

        addView(tvPoi);
    }

    private void initQuotes() {
        ivTopQuote = new ImageView(getContext());

        int width = (int) getAbsoluteValue(IMAGE_WIDTH);
        int height = (int) getAbsoluteValue(IMAGE_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ABOVE, ID_CAPTION);
        params.leftMargin = (int) getAbsoluteValue(IMAGE_HORIZONTAL_MARGIN);
        // The opening quote sits above the caption with a gap of 8 base units (10 minus 2).
        params.bottomMargin = (int) (getAbsoluteValue(IMAGE_VERTICAL_MARGIN) - getAbsoluteValue(2));

        ivTopQuote.setLayoutParams(params);
        ivTopQuote.setImageResource(R.drawable.layout_quote_top);

        ivBottomQuote = new ImageView(getContext());

        RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams(width, height);
        paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsBottom.addRule(RelativeLayout.BELOW, ID_CAPTION);
        paramsBottom.rightMargin = (int) getAbsoluteValue(IMAGE_HORIZONTAL_MARGIN);
        // Here the margin is 10 minus 17, which is -7 base units, so the closing quote overlaps
        // the caption's bottom edge by that amount.
        paramsBottom.topMargin = (int) (getAbsoluteValue(IMAGE_VERTICAL_MARGIN) - getAbsoluteValue(17));

        ivBottomQuote.setLayoutParams(paramsBottom);
        ivBottomQuote.setImageResource(R.drawable.layout_quote_bottom);

        addView(ivTopQuote);
        addView(ivBottomQuote);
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
            tvCaption.invalidate();
            updateView();
        }
    }

    @Override
    public void setPoi(CharSequence poi) {
        // The comma is added only if location text is already present when this method runs. For
        // example, poi "Cafe" with location "Paris" is stored as "Cafe,", and the base class keeps
        // the comma, so poi and getPoi include it.
        if (!TextUtils.isEmpty(poi) && !TextUtils.isEmpty(getLocationText())) {
            poi = poi + ",";
        }

        super.setPoi(poi);
        if (tvPoi != null) {
            tvPoi.setText(poi);
            updateView();
        }
    }

    @Override
    public void updateView() {
        if (tvCaption == null || tvLocation == null || tvPoi == null) {
            return;
        }

        Log.v(TAG, "updateView");

        boolean isLocationVisible = !TextUtils.isEmpty(getLocationText());
        boolean isPoiVisible = !TextUtils.isEmpty(poi);
        boolean isCaptionVisible = !TextUtils.isEmpty(caption);

        tvLocation.setVisibility(isLocationVisible ? View.VISIBLE : View.GONE);
        tvPoi.setVisibility(isPoiVisible ? View.VISIBLE : View.GONE);
        tvCaption.setVisibility(isCaptionVisible ? View.VISIBLE : View.GONE);

        // Both quote images follow the caption's visibility.
        ivTopQuote.setVisibility(isCaptionVisible ? View.VISIBLE : View.GONE);
        ivBottomQuote.setVisibility(isCaptionVisible ? View.VISIBLE : View.GONE);

        Rect rLocation = new Rect();
        tvLocation.getLineBounds(0, rLocation );
        // Single-line widths of the location and poi texts with their current paints. These widths
        // decide whether the two fit side by side.
        int wLocation = (int) tvLocation.getPaint().measureText(getLocationText());

        Rect rPoi = new Rect();
        tvPoi.getLineBounds(0, rPoi );
        int wPoi = (int) tvPoi.getPaint().measureText(getPoi().toString());

        // Copy margins only, so rules from a previous pass don't carry over
        RelativeLayout.LayoutParams paramsPoi = (RelativeLayout.LayoutParams) tvPoi.getLayoutParams();
        RelativeLayout.LayoutParams newParamsPoi = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) paramsPoi);
        // In both branches below, the poi stays aligned to the parent's bottom.
        newParamsPoi.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams paramsLocation = (RelativeLayout.LayoutParams) tvLocation.getLayoutParams();
        RelativeLayout.LayoutParams newParamsLocation = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) paramsLocation);

        // Side-by-side layout applies when both texts show and their widths plus a 4-unit gap stay
        // under the 250-unit text width. For example, if getAbsoluteValue returned its input
        // unchanged, wPoi 60 and wLocation 100 give a width of 164. The poi's leftMargin is then
        // 35 + (250 - 164) / 2 = 78, and the location's is 78 + 60 + 4 = 142.
        if (isPoiVisible && isLocationVisible && (wLocation + wPoi + getAbsoluteValue(4)) < getAbsoluteValue(250)) {
            int width = (int) (wLocation + wPoi + getAbsoluteValue(4));
            newParamsPoi.leftMargin = (int)(getAbsoluteValue(MARGINS_LEFT_RIGHT) + (getAbsoluteValue(250) - width)/2);
            newParamsPoi.bottomMargin = (int) getAbsoluteValue(11);

            // The location gets no CENTER_HORIZONTAL rule here, so its left margin alone places it
            // just after the poi.
            newParamsLocation.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newParamsLocation.leftMargin = (int)(newParamsPoi.leftMargin + wPoi + getAbsoluteValue(4));
            newParamsLocation.bottomMargin = (int) getAbsoluteValue(11);
        } else {
            // Stacked layout: the poi sits 28 units up (17 plus 11) to clear the location line
            // when that line is shown, or 11 units up when only the poi shows. Both texts are
            // centred.
            newParamsPoi.addRule(RelativeLayout.CENTER_HORIZONTAL);
            newParamsPoi.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
            newParamsPoi.bottomMargin = (int) getAbsoluteValue(isLocationVisible ? 17 + 11 : 11);

            newParamsLocation.addRule(RelativeLayout.CENTER_HORIZONTAL);
            newParamsLocation.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            newParamsLocation.leftMargin = (int) getAbsoluteValue(MARGINS_LEFT_RIGHT);
            newParamsLocation.bottomMargin = (int) getAbsoluteValue(11);
        }

        // Fresh params objects are applied through setLayoutParams, which requests a new layout
        // with the rebuilt rules.
        tvPoi.setLayoutParams(newParamsPoi);
        tvLocation.setLayoutParams(newParamsLocation);
    }
}
