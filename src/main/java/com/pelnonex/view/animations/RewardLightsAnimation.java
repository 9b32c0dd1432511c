/*
 * Rotates a RewardLightsView by passing it an angle that sweeps linearly from 0 to 360 degrees in
 * each cycle, restarting for many cycles.
 */
package com.pelnonex.view.animations;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.pelnonex.view.RewardLightsView;

public class RewardLightsAnimation extends Animation {

    private RewardLightsView rewardLightsView;

    public RewardLightsAnimation(RewardLightsView rewardLightsView) {

        this.rewardLightsView = rewardLightsView;

        // At 100 ms per degree, one full turn takes 36 seconds.
        setDuration(360 * 100);

        // Runs 1000 more times after the first cycle.
        setRepeatCount(1000);

        setInterpolator(new LinearInterpolator());

        setRepeatMode(Animation.RESTART);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        float pAngle = 360 * interpolatedTime;

        rewardLightsView.setAngle(pAngle);
    }
}
