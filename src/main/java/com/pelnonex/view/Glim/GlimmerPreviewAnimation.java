/*
 * Variant of GlimmerBgAnimation that puts the sweeping gradient on a TextView's text paint instead
 * of a background, and starts its first sweep without the start delay.
 */
package com.pelnonex.view.Glim;

import android.view.animation.Transformation;
import android.widget.TextView;

public class GlimmerPreviewAnimation extends GlimmerBgAnimation {
    private TextView view;

    public GlimmerPreviewAnimation(TextView view, int color) {
        super(view, color);
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        if (!fling && !scroll && isInited) {
            step = (int) (interpolatedTime / stepTime);
            if (step != prevStep) {
                view.getPaint().setShader(gradients[step]);
                view.invalidate();
                prevStep = step;
            }
        }
    }

    @Override
    protected void calculate() {
        super.calculate();
        // Removes the one-sweep delay that super.calculate sets.
        setStartOffset(0);
    }
}
