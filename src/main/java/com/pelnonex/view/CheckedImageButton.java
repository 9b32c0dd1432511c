/*
 * Keeps one checked flag and shows it to the button's drawables as android:state_checked. Every
 * change goes through setChecked, which ignores repeats, refreshes the drawable state and notifies
 * the single registered listener. Both toggle and performClick route into setChecked.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * ImageButton with a checked state: a click toggles it before the click listener runs, and the
 * drawables see it as android:state_checked. Every change of the state, by click or by
 * setChecked, is reported to the OnCheckedChangeListener.
 */
public class CheckedImageButton extends ImageButton implements Checkable {

    /**
     * Merged into the drawable state while checked; being static, all instances share the one
     * array.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckedImageButton buttonView, boolean isChecked);
    }

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckedImageButton(final Context context) {
        super(context);
    }

    public CheckedImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(final boolean checked) {
        // Setting the value it already has does nothing, so the listener never hears of a change
        // that did not happen.
        if (mChecked != checked) {
            mChecked = checked;
            // Makes onCreateDrawableState run again so selectors pick up the new state.
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
