/*
 * A row of page-indicator dots. setCount and setCurrentPage each remove every child and rebuild
 * the row, one fixed-size ImageView per page, with the current page in the selected colour and the
 * rest in the normal colour.
 */
package com.pelnonex.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnonex.R;

public class SliderDots extends LinearLayout {

    public SliderDots(Context context) {
        this(context, null);
    }

    public SliderDots(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        // Width and height both read one square size resource; the padding is applied later as a
        // margin on all four sides of each dot.
        indicatorWidth = res.getDimensionPixelSize(R.dimen.timeline_missions_indicator_size);
        indicatorHeight = res.getDimensionPixelSize(R.dimen.timeline_missions_indicator_size);
        indicatorPadding = res.getDimensionPixelOffset(R.dimen.timeline_missions_indicator_padding);

    }

    /**
     * The setters can be called in any order, since each rebuild uses the latest value of the
     * other.
     */
    public void setCount(int count) {
        this.count = count;
        update();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        update();
    }

    private void update() {
        removeAllViews();

        Resources res = getResources();

        int selected = selectedResId;
        int normal = normalResId;

        // A currentPage outside 0..count-1 leaves every dot normal, and a count of 0 or less
        // leaves the row empty.
        for (int i = 0; i < count; i++) {
            ImageView v = createIndicator(i == currentPage ? selected : normal);
            addView(v);
        }

        postInvalidate();
    }

    private ImageView createIndicator(int resId) {
        ImageView v = new ImageView(getContext());
        v.setBackgroundResource(resId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                indicatorWidth, indicatorHeight);
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = indicatorPadding;
        lp.topMargin = indicatorPadding;
        lp.rightMargin = indicatorPadding;
        lp.bottomMargin = indicatorPadding;
        v.setLayoutParams(lp);

        return v;
    }

    private int count;
    private int currentPage;
    private int normalResId = R.color.photofeed_slider_dot_n;
    private int selectedResId = R.color.photofeed_slider_dot_s;
    private int indicatorWidth;
    private int indicatorHeight;
    private int indicatorPadding;
}
