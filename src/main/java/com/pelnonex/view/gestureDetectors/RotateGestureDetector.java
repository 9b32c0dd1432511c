package com.pelnonex.view.gestureDetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two-finger rotation, the way ScaleGestureDetector detects pinches: while two fingers
 * are down, each move reports to the listener how far the line between them has turned since
 * the listener last accepted a report (returned true from onRotate).
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(final RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress;
    private float mPrevAngle;
    private float mDelta;

    public RotateGestureDetector(final Context context, final OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starts only when the second finger lands. A third finger does not restart the
                // gesture.
                if (event.getPointerCount() == 2) {
                    mInProgress = true;
                    mPrevAngle = angle(event);
                    mDelta = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // angle reads pointer indices 0 and 1, so at least two pointers must be down.
                if (mInProgress && event.getPointerCount() >= 2) {
                    final float angle = angle(event);
                    mDelta = normalize(angle - mPrevAngle);
                    // mPrevAngle advances only on an accepted report, so rejected turns add up.
                    // For example, 2° rejected then another 3° reports 5°.
                    if (mListener.onRotate(this)) {
                        mPrevAngle = angle;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting finger, so 2 means only one finger stays
                // down.
                if (event.getPointerCount() <= 2) {
                    mInProgress = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
        }
        return mInProgress;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /** Degrees turned since the last accepted report; positive is clockwise on screen. */
    public float getRotationDegreesDelta() {
        return mDelta;
    }

    /** Angle in degrees of the line from the first to the second finger. */
    private static float angle(final MotionEvent event) {
        final double dx = event.getX(1) - event.getX(0);
        final double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /** Brings a difference of angles into -180 … 180, so crossing ±180° is a small turn. */
    private static float normalize(float degrees) {
        // Example: 170 - (-170) = 340 becomes -20.
        while (degrees > 180f) {
            degrees -= 360f;
        }
        while (degrees < -180f) {
            degrees += 360f;
        }
        return degrees;
    }
}
