/*
 * Lays out three text blocks: a point-of-interest row across the top, a caption box centred
 * horizontally below it, and a location line anchored to the bottom. The top row is a horizontal
 * LinearLayout with a dot image on each side of the poi text. Each setter stores its value in the
 * base class, updates its text view and calls updateView. updateView hides empty blocks and
 * resizes the caption box to fill the height left between the top and bottom blocks. initView adds
 * the poi row, then the caption, then the location, so later views draw over earlier ones where
 * they overlap.
 */
package com.pelnonex.processing.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.fenteren.libraries.view.LayoutTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.view.EllipsizingTextView;

public class WPLayout2 extends WPLayout {
    private static final int ID_LOCATION = 1;
    private static final int ID_CAPTION = 2;
    private static final int ID_POI = 3;

    private static final int IMAGE_WIDTH = 80;
    /**
     * The dot images are 80 by 3 base units: thin horizontal strips on either side of the poi
     * text.
     */
    private static final int IMAGE_HEIGHT = 3;
    private static final int IMAGE_MARGIN = 7;

    /**
     * Height and top margin of the poi row, in base units.
     */
    private static final int POI_HEIGHT = 19;
    private static final int POI_MARGIN_TOP = 16;

    private AutoResizeTextView tvCaption;
    private TextView tvLocation;
    private LinearLayout lPoi;
    private LayoutTextView tvPoi;
    private ImageView ivLeft;
    private ImageView ivRight;

    public WPLayout2(Context context) {
        super(context);
    }

    public WPLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WPLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        initPoi();
        initCaption();
        initLocation();
        updateView();
    }

    private void initCaption() {
        tvCaption = new AutoResizeTextView(getContext());
        tvCaption.setId(ID_CAPTION);
        tvCaption.setLineSpacing(0f, 1.05f);
        tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Rex Bold.otf"));
        tvCaption.setFlexibleTextSize(true);

        float textSize = getAbsoluteValue(33);
        tvCaption.setTextSize(textSize);
        tvCaption.setMaxTextSize(textSize);
        // The caption may shrink to a third of its 33-unit starting size.
        tvCaption.setMinTextSize(textSize/3);

        tvCaption.setTextColor(Color.WHITE);
        tvCaption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Starting box of 190 by 250 units. updateView later replaces its height and top margin
        // according to which other blocks are visible.
        int width = (int) getAbsoluteValue(190);
        int height = (int) getAbsoluteValue(250);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.leftMargin = (int)getAbsoluteValue(65);
        params.rightMargin = (int)getAbsoluteValue(65);
        params.topMargin = (int)getAbsoluteValue(39);

        tvCaption.setLayoutParams(params);
        tvCaption.setText(caption);
        addView(tvCaption);
    }

    private void initLocation() {
        int width = (int) getAbsoluteValue(280);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.leftMargin = (int) getAbsoluteValue(20);
        params.rightMargin = (int) getAbsoluteValue(20);
        params.bottomMargin = (int) getAbsoluteValue(13);

        tvLocation = new EllipsizingTextView(getContext());
        tvLocation.setId(ID_LOCATION);
        tvLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "MetaBoldC-Roman.otf"));

        float textSize = getAbsoluteValue(14);
        // The size is given explicitly in pixels through COMPLEX_UNIT_PX, so getAbsoluteValue's
        // result is used directly as a pixel size.
        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvLocation.setTextColor(Color.WHITE);
        tvLocation.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        tvLocation.setLayoutParams(params);
        tvLocation.setText(getLocationText());

        addView(tvLocation);
    }

    private void initPoi() {
        lPoi = new LinearLayout(getContext());
        lPoi.setOrientation(LinearLayout.HORIZONTAL);
        lPoi.setGravity(Gravity.CENTER);

        int width = (int) getAbsoluteValue(280);
        int height = (int) getAbsoluteValue(POI_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) getAbsoluteValue(20);
        params.rightMargin = (int) getAbsoluteValue(20);
        params.topMargin = (int) getAbsoluteValue(POI_MARGIN_TOP);

        lPoi.setLayoutParams(params);
        lPoi.setId(ID_POI);

        tvPoi = new LayoutTextView(getContext());
        tvPoi.setLines(1);
        tvPoi.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "m-brody.ttf"));

        float textSize = getAbsoluteValue(16);
        tvPoi.setTextSize(textSize);

        tvPoi.setTextColor(Color.WHITE);
        tvPoi.setGravity(Gravity.CENTER);

        // Weight 1 gives the poi text all the row width left after the two fixed-width dot images,
        // so the dots sit at the row's outer edges and the text stays centred between them.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;
        llParams.weight = 1;
        tvPoi.setLayoutParams(llParams);
        tvPoi.setText(poi);

        width = (int) getAbsoluteValue(IMAGE_WIDTH);
        height = (int) getAbsoluteValue(IMAGE_HEIGHT);
        int marginLeftRight = (int) getAbsoluteValue(IMAGE_MARGIN);

        ivLeft = new ImageView(getContext());
        LinearLayout.LayoutParams llParamsLeft = new LinearLayout.LayoutParams(width, height);
        llParamsLeft.gravity = Gravity.CENTER;
        ivLeft.setLayoutParams(llParamsLeft);
        ivLeft.setBackgroundResource(R.drawable.layout_dot);
        Log.v(TAG, "ivw = " + width + " ivh = " + height + " margin = " + marginLeftRight);

        ivRight = new ImageView(getContext());
        LinearLayout.LayoutParams llParamsRight = new LinearLayout.LayoutParams(width, height);
        llParamsRight.gravity = Gravity.CENTER;
        ivRight.setLayoutParams(llParamsRight);
        ivRight.setBackgroundResource(R.drawable.layout_dot);

        // Children are added in order, which places the left dot, then the text, then the right
        // dot from left to right within the row.
        addView(lPoi);
        lPoi.addView(ivLeft);
        lPoi.addView(tvPoi);
        lPoi.addView(ivRight);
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
        super.setPoi(poi);
        if (tvPoi != null) {
            tvPoi.setText(poi);
            updateView();
        }
    }

    @Override
    public void updateView() {
        // Returns while any of the three views is null, which covers calls made before initView
        // has built them.
        if (tvCaption == null || tvLocation == null || lPoi == null) {
            return;
        }

        Log.v(TAG, "updateView");

        boolean isLocationVisible = !TextUtils.isEmpty(getLocationText());
        boolean isPoiVisible = !TextUtils.isEmpty(poi);
        boolean isCaptionVisible = !TextUtils.isEmpty(caption);

        tvLocation.setVisibility(isLocationVisible ? View.VISIBLE : View.GONE);
        lPoi.setVisibility(isPoiVisible ? View.VISIBLE : View.GONE);
        tvCaption.setVisibility(isCaptionVisible ? View.VISIBLE : View.GONE);

        // Space reserved above the caption is 45 base units when the poi row shows, otherwise 20.
        // Space reserved below is 37 units (17 plus 20) when the location shows, otherwise 20.
        int categoryBlockHeight = isPoiVisible ? (int) getAbsoluteValue(45) : (int) getAbsoluteValue(20);
        int locationBlockHeight = isLocationVisible ? (int) getAbsoluteValue(17 + 20) : (int) getAbsoluteValue(20);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tvCaption.getLayoutParams();
        // The caption gets the view's measured height minus both reserved blocks. For example, if
        // getAbsoluteValue returned its input unchanged, with both blocks shown and a measured
        // height of 300, the caption would get 300 - 45 - 37 = 218. The measured height is zero
        // until the view has been measured.
        params.height = getMeasuredHeight() - categoryBlockHeight - locationBlockHeight;
        Log.v(TAG, "Caption height = " + params.height);
        // The caption starts 2 units above the end of the reserved top block: 43 units with the
        // poi row shown, or 18 without it.
        params.topMargin = (int)(categoryBlockHeight - getAbsoluteValue(2));
    }
}
