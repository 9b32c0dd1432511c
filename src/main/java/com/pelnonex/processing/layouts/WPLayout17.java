/*
 * Builds an overlay of two comic-style speech bubbles: a large one anchored top-left that holds
 * the caption, and a small one anchored top-right that holds the point-of-interest and location
 * text. initView creates both bubble frames first and then adds a text view into each. The
 * caption, poi and location setters store the new value in the base class, refresh the matching
 * text view and call updateView. updateView hides each bubble together with its text whenever that
 * text is empty, and it also runs on every layout pass.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenteren.libraries.view.AutoResizeTextView;
import com.pelnonex.R;
import com.pelnonex.service.data.LocationObject;

public class WPLayout17 extends WPLayout {

    /**
     * Bubble sizes in base units. Each one passes through getAbsoluteValue before it is used as a
     * pixel dimension in the layout params.
     */
    private static final int BIG_COMIC_WIDTH = 170;
    private static final int BIG_COMIC_HEIGHT = 135;
    private static final int SMALL_COMIC_WIDTH = 100;
    private static final int SMALL_COMIC_HEIGHT = 94;

    private FrameLayout bigComic;
    private AutoResizeTextView tvCaption;
    private FrameLayout smallComic;
    private AutoResizeTextView tvPoiLocation;

    public WPLayout17(Context context) {
        super(context);
    }

    public WPLayout17(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WPLayout17(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        // The bubble frames are created first because initCaption and initPoiLocation add their
        // text views into bigComic and smallComic. In the reverse order those addView calls would
        // run on null fields.
        initBigComic();
        initSmallComic();
        initCaption();
        initPoiLocation();
        // Applies the initial visibility from whatever caption, poi and location the base class
        // already holds.
        updateView();
    }

    private void initBigComic() {
        int width = (int)getAbsoluteValue(BIG_COMIC_WIDTH);
        int height = (int) getAbsoluteValue(BIG_COMIC_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = (int) getAbsoluteValue(3);
        params.topMargin = (int)getAbsoluteValue(9);

        bigComic = new FrameLayout(getContext());
        bigComic.setLayoutParams(params);
        bigComic.setBackgroundResource(R.drawable.layout_comic_big);

        addView(bigComic);
    }

    private void initSmallComic() {
        int width = (int)getAbsoluteValue(SMALL_COMIC_WIDTH);
        int height = (int)getAbsoluteValue(SMALL_COMIC_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = (int) getAbsoluteValue(10);
        params.topMargin = (int)getAbsoluteValue(13);

        smallComic = new FrameLayout(getContext());
        smallComic.setLayoutParams(params);
        smallComic.setBackgroundResource(R.drawable.layout_comic_small);

        addView(smallComic);
    }

    private void initCaption() {
        // Margins are measured from the big bubble's edges, because this text view is added to
        // bigComic rather than to this layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = (int) getAbsoluteValue(41);
        params.topMargin = (int) getAbsoluteValue(32);
        params.rightMargin = (int) getAbsoluteValue(18);
        params.bottomMargin = (int) getAbsoluteValue(24);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        tvCaption = new AutoResizeTextView(getContext());
        tvCaption.setLayoutParams(params);
        tvCaption.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Metro.otf"));

        // Auto size
        float textSize = getAbsoluteValue(20);
        tvCaption.setTextSize(textSize);
        // The caption starts at the maximum size and may shrink toward the 8-unit minimum when its
        // text does not fit.
        float minTextSize = getAbsoluteValue(8);
        float maxTextSize = getAbsoluteValue(20);
        tvCaption.setMinTextSize(minTextSize);
        tvCaption.setMaxTextSize(maxTextSize);
        tvCaption.setLineSpacing(0.0f, 1.3f);

        tvCaption.setTextColor(Color.WHITE);
        tvCaption.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvCaption.setText(caption);

        bigComic.addView(tvCaption);
    }

    private void initPoiLocation() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = (int) getAbsoluteValue(25);
        params.topMargin = (int) getAbsoluteValue(26);
        params.rightMargin = (int) getAbsoluteValue(18);
        params.bottomMargin = (int) getAbsoluteValue(22);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        tvPoiLocation = new AutoResizeTextView(getContext());
        tvPoiLocation.setLayoutParams(params);
        // Fixed at four lines. getPoiLocation puts the poi and the location on separate lines when
        // both are present.
        tvPoiLocation.setLines(4);
        tvPoiLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Metro.otf"));

        // Auto size
        float textSize = getAbsoluteValue(9);
        tvPoiLocation.setTextSize(textSize);
        tvPoiLocation.setMaxTextSize(textSize);
        // The minimum is a third of the starting size, so long text may shrink to one third of it.
        tvPoiLocation.setMinTextSize(textSize/3);
        tvPoiLocation.setLineSpacing(0.0f, 1.3f);

        tvPoiLocation.setTextColor(Color.BLACK);
        tvPoiLocation.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvPoiLocation.setText(getPoiLocation());

        smallComic.addView(tvPoiLocation);
    }

    @Override
    public void setPoi(CharSequence poi) {
        super.setPoi(poi);

        // Null until initPoiLocation has run. Before that, only the base-class value is stored,
        // and initPoiLocation later reads it through getPoiLocation.
        if (tvPoiLocation != null) {
            tvPoiLocation.setText(getPoiLocation());
            updateView();
        }
    }

    /**
     * Returns empty when both texts are empty, and either one alone when the other is empty.
     * Otherwise it returns poi, a comma, a line break and then the location; for example, "Cafe"
     * and "Paris" give "Cafe," with "Paris" on the next line.
     */
    private CharSequence getPoiLocation() {
        if (TextUtils.isEmpty(poi) && TextUtils.isEmpty(getLocationText())) {
            return "";
        }
        if (TextUtils.isEmpty(poi)) {
            return getLocationText();
        }
        if (TextUtils.isEmpty(getLocationText())) {
            return poi;
        }
        return poi + ",\n" + getLocationText();
    }

    @Override
    public void setLocation(LocationObject location) {
        super.setLocation(location);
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
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Visibility is reapplied on every layout pass, in addition to after each setter.
        super.onLayout(changed, l, t, r, b);
        Log.v(TAG, "onLayout");
        updateView();
    }

    @Override
    public void updateView() {
        // Both text views are created after the bubble frames, so when they are non-null, bigComic
        // and smallComic are non-null too.
        if (tvCaption == null || tvPoiLocation == null) {
            return;
        }

        Log.v(TAG, "updateView");

        boolean isCaptionVisible = !TextUtils.isEmpty(caption);
        boolean isPoiLocationVisible = !TextUtils.isEmpty(getPoiLocation());

        // A bubble and its text share one flag, so an empty text never leaves an empty bubble
        // showing.
        tvCaption.setVisibility(isCaptionVisible ? View.VISIBLE : View.GONE);
        bigComic.setVisibility(isCaptionVisible ? View.VISIBLE : View.GONE);

        tvPoiLocation.setVisibility(isPoiLocationVisible ? View.VISIBLE : View.GONE);
        smallComic.setVisibility(isPoiLocationVisible ? View.VISIBLE : View.GONE);
    }
}
