/*
 * A progress bar that wraps its indeterminate drawable in an AnimatedScaleDrawable and installs
 * the wrapper as the new indeterminate drawable in every constructor; a stub resource drawable is
 * wrapped when none is set.
 */
package com.pelnonex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnonex.R;

public class HeartBar extends ProgressBar {

    /**
     * Public handle to the installed wrapper, assigned once by init.
     */
    public AnimatedScaleDrawable drawable;

    public HeartBar(Context context) {
        super(context);
        init();
    }
    public HeartBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public HeartBar(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        init();
    }

    private void init() {

        if(getIndeterminateDrawable() != null) {
            drawable = new AnimatedScaleDrawable(getIndeterminateDrawable());
        } else
            drawable = new AnimatedScaleDrawable(getResources().getDrawable(R.drawable.grid_stub_n));
        setIndeterminateDrawable(drawable);

    }

}
