/*
 * Fades a TextView's text colour from a start colour to an end colour by interpolating red, green
 * and blue separately on each frame. Alpha is not interpolated, because Color.rgb always produces
 * an opaque colour.
 */
package com.pelnonex.view.animations;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class TextColorAnimation extends Animation {

    private static final String TAG = "whp.TextColorAnimation";

    private TextView tv;

    private int mStartRed;
    private int mStartGreen;
    private int mStartBlue;

    private int mEndRed;
    private int mEndGreen;
    private int mEndBlue;

    private int mStartColor;
    private int mEndColor;


    public TextColorAnimation(TextView tv, int startColor, int endColor){

        this.tv = tv;

        this.mStartColor = startColor;

        // Splits the channels once here, so each frame only does arithmetic.
        mStartRed = Color.red(mStartColor);
        mStartGreen = Color.green(mStartColor);
        mStartBlue = Color.blue(mStartColor);

        this.mEndColor = endColor;

        mEndRed = Color.red(mEndColor);
        mEndGreen = Color.green(mEndColor);
        mEndBlue = Color.blue(mEndColor);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Example: red going from 0 to 200 at time 0.5 gives 100. The int cast truncates toward
        // zero.
        int lRed = (int)(mStartRed + (mEndRed - mStartRed) * interpolatedTime);
        int lGreen = (int)(mStartGreen + (mEndGreen - mStartGreen) * interpolatedTime);
        int lBlue = (int)(mStartBlue + (mEndBlue - mStartBlue) * interpolatedTime);

        int lColor = Color.rgb(lRed, lGreen, lBlue);

        tv.setTextColor(lColor);
    }

}
