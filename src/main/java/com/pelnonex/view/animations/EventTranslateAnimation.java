/*
 * Moves a view inside a FrameLayout by rewriting its left margin on each frame, going linearly
 * from the start X delta to the end X delta. Because super is not called, the inherited translate
 * matrix is never applied, and the Y deltas have no effect.
 */
package com.pelnonex.view.animations;

import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class EventTranslateAnimation extends TranslateAnimation {

    private int mFromXMagrin;
    private int mToXMargin;
    private View v;

    public EventTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, View v) {

        super(fromXDelta, toXDelta, fromYDelta, toYDelta);

        this.v = v;

        mFromXMagrin = (int)fromXDelta;
        mToXMargin = (int)toXDelta;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // At time 1.0 or later, the margin lands exactly on the end value, with no truncation
        // error.
        int lxMargin = (int)mToXMargin;

        if(interpolatedTime < 1.0f) {

            // Example: from 100 to 0 at time 0.25 gives 100 - 25 = 75.
            lxMargin = (int)mFromXMagrin - (int)((mFromXMagrin - mToXMargin) * interpolatedTime);
        }

        // The cast needs the view's parent to be a FrameLayout; other layout params throw
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

        params.setMargins(lxMargin, 0, 0, 0);

        v.setLayoutParams(params);
    }
}
