/*
 * A GridView that records the width spec size and column count it was last given, and that can
 * ignore touch entirely. When touch is switched off it neither intercepts nor handles events, so
 * the grid itself does not scroll or select.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class SupportGridView extends GridView {
    private static final String TAG = "whp.SupportGridView";

    public SupportGridView(Context context) {
        super(context);
    }

    public SupportGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stored before measuring, straight from the spec, so it is the width offered by the
        // parent in any spec mode, not the measured result.
        mDirtyWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Stores the requested value as given, so AUTO_FIT stays as that constant rather than the
        // column count the grid computes.
        mDirtyNumColumn = numColumns;
    }

    public int getDirtyWidthSize() {
        return mDirtyWidthSize;
    }

    public int getDirtyNumColumn() {
        return mDirtyNumColumn;
    }

    public void setSwitchOffTouch(boolean bSwitchFlag) {
        mIsSwitchOffTouch = bSwitchFlag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsSwitchOffTouch) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false hands the event back to the parent's own touch handling.
        if (mIsSwitchOffTouch) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private int mDirtyWidthSize;
    private int mDirtyNumColumn;
    private boolean mIsSwitchOffTouch = false;
}
