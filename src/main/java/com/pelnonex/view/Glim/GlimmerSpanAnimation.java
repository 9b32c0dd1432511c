/*
 * Variant that draws nothing itself: on each new step it only invalidates the view, so a UserSpan
 * reading getCurrentShader redraws with the matching gradient.
 */
package com.pelnonex.view.Glim;

import android.view.View;
import android.view.animation.Transformation;

public class GlimmerSpanAnimation extends GlimmerBgAnimation {


    public GlimmerSpanAnimation(View view, int color) {
        super(view, color);
    }



    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (!fling && !scroll) {
            step = (int) (interpolatedTime / stepTime);
            if (step != prevStep) {
                view.invalidate();
                prevStep = step;
            }
        }
    }
}
