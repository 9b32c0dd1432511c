/*
 * Rotates a view about a vertical axis through a fixed pivot, moving linearly with interpolated
 * time from one angle to the other, with perspective from an android.graphics.Camera.
 * getTransformation shifts the clock back by the total time spent paused before the base Animation
 * turns it into progress. applyTransformation then turns that progress into a matrix. The Camera
 * is created in initialize, which must run before the first frame.
 */
package com.pelnonex.view.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees, in perspective. pause() holds it at its current angle until resume(); the time spent
 * paused is added to the run.
 */
public class Flip3dAnimation extends Animation {

    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private Camera mCamera;

    private boolean mPaused;
    /**
     * -1 means no pause is in progress; otherwise this holds the time of the first frame seen
     * while paused.
     */
    private long mPausedAt = -1;
    private long mPausedFor;

    public Flip3dAnimation(final float fromDegrees, final float toDegrees, final float centerX, final float centerY) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    public boolean getTransformation(long currentTime, final Transformation outTransformation) {
        // The pause starts at the first frame after pause() is called, not at the call itself; if
        // that frame is at 1000 and the first frame after resuming is at 1500, 500 is added, so
        // time 1600 reaches the base class as 1100.
        if (mPaused) {
            if (mPausedAt < 0) {
                mPausedAt = currentTime;
            }
            currentTime = mPausedAt;
        } else if (mPausedAt >= 0) {
            mPausedFor += currentTime - mPausedAt;
            mPausedAt = -1;
        }
        return super.getTransformation(currentTime - mPausedFor, outTransformation);
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        final Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // The Camera rotates about the origin, so the matrix first moves the pivot to the origin
        // and afterwards moves it back, which turns the view about (centerX, centerY).
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
