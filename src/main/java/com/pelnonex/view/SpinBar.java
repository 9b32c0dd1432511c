/*
 * A ProgressBar whose indeterminate drawable is always wrapped in AnimatedScaleDrawable: the one
 * from attributes or theme if there is one, otherwise a fixed stub image. The wrapper is kept in
 * the public drawable field.
 */
package com.pelnonex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnonex.R;

@SuppressLint("NewApi")
public class SpinBar extends ProgressBar {
    
    public AnimatedScaleDrawable drawable;

    public SpinBar(Context context) {
        super(context);
        init();
    }

    public SpinBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpinBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (getIndeterminateDrawable() == null) {
            drawable = new AnimatedScaleDrawable(getResources().getDrawable(R.drawable.grid_stub_n));
        } else {
            drawable = new AnimatedScaleDrawable(getIndeterminateDrawable());
        }
        setIndeterminateDrawable(drawable);
    }

}
