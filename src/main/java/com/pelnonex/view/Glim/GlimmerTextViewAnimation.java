/*
 * Variant that sets each step's gradient as the shader of a TextView's text paint, so the band
 * sweeps over the glyphs. It waits for gradients rather than isInited; calculate sets both in the
 * same call.
 */
package com.pelnonex.view.Glim;

import android.view.animation.Transformation;
import android.widget.TextView;

public class GlimmerTextViewAnimation extends GlimmerBgAnimation {
    private static final String TAG = "whp.GlimmerTextViewAnimation";
    private TextView view;

    public GlimmerTextViewAnimation(TextView view, boolean duringNotifySet, int color) {
        super(view, color);
        this.view = view;
    }



    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (!fling && !scroll && gradients != null) {
            step = (int) (interpolatedTime / stepTime);
            if (step != prevStep) {
                view.getPaint().setShader(gradients[step]);
                view.invalidate();
                prevStep = step;
            }
        }
    }
}
