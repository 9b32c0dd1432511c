/*
 * Turns raw touch events into move, scale, rotate and single-tap callbacks on a GestureListener.
 * Each event first goes to a RotateGestureDetector and a platform ScaleGestureDetector, whose
 * callbacks forward to the listener with this detector as the argument. One-finger movement is
 * then tracked from raw screen coordinates. Listeners read the deltas, scale factor, rotation and
 * current event through the getters while inside a callback, since these fields are overwritten on
 * the next event. A tap is reported on lift only if the finger stayed within the touch slop and no
 * second finger came down.
 */
package com.pelnonex.view.gestureDetectors;

import android.content.Context;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Custom gesture detector that is a combination of scale, rotate and move detectors based on
 * ScaleGestureDetector and RotateGestureDetector.
 *
 * Motion callback listener (GestureListener) methods:
 * <ul>
 * <li>onSingleTapConfirmed() - event is called on action up when the touch never left the tap region.</li>
 * <li>onMove() - event is called on movement of one finger on the screen.</li>
 * <li>onScale() - event is called on mScale/zoom in/out of two fingers on the screen.</li>
 * <li>onRotate()- event is called on rotation of two fingers on the screen.</li>
 * <li>endMotion()</li>
 * </ul>
 */
public class ContentGestureDetector {


    /**
     * Always returns true, so the caller keeps receiving the whole gesture.
     */
    public boolean onTouch(final MotionEvent event) {
        mEvent = event;
        final int action = event.getAction();
        boolean consumed = false;

        // Both sub-detectors see every event, including the down and up events, so their own state
        // stays consistent.
        consumed |= mRotateDetector.onTouchEvent(event);

        consumed |= mScaleDetector.onTouchEvent(event);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getRawX();
                float y = event.getRawY();

                mLastTouchX = x;
                mDownTouchX = x;

                mLastTouchY = y;
                mDownTouchY = y;

                mActivePointerId = event.getPointerId(0);
                // Each new gesture starts as a possible tap until the finger leaves the slop
                // circle or a second finger lands.
                mAlwaysInTapRegion = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float x = event.getRawX();
                float y = event.getRawY();

                if (mAlwaysInTapRegion) {
                    dx = x - mDownTouchX;
                    dy = y - mDownTouchY;
                    // Squared distance is compared with the squared slop to avoid a square root;
                    // e.g. with an 8 px slop (64), a move of (5, 6) gives 61 and still counts as a
                    // tap.
                    float distance = (dx * dx) + (dy * dy);

                    if (distance > mTouchSlopSquare) {
                        mAlwaysInTapRegion = false;
                        if (mScaleDetector.isInProgress() || mRotateDetector.isInProgress()) {
                            break;
                        }
                        // On the first reported move, dx and dy hold the whole offset from the
                        // down point, not just the last step.
                        consumed |= mGestureListener.onMove(this);
                        // carry the fractional part of the delta over to the next move
                        mLastTouchX = x - (dx - (int) dx);
                        mLastTouchY = y - (dy - (int) dy);

                    }
                } else {
                    // During a scale or rotate, or right after a finger lifts, the move is not
                    // reported. Only the last position is updated, so the jump to a new finger or
                    // the gesture's end is not passed on as movement.
                    if (mScaleDetector.isInProgress() || mRotateDetector.isInProgress() || mSkipNextMove) {
                        mSkipNextMove = false;
                        mLastTouchX = x;
                        mLastTouchY = y;
                        break;
                    }
                    dx = x - mLastTouchX;
                    dy = y - mLastTouchY;
                    consumed |= mGestureListener.onMove(this);
                    // E.g. dx of 3.7 stores x − 0.7 as the last point, so the next delta includes
                    // the 0.7 left over.
                    mLastTouchX = x - (dx - (int) dx);
                    mLastTouchY = y - (dy - (int) dy);

                }
                break;
            }

            case MotionEvent.ACTION_UP:
                // A tap fires only on the final lift; a pointer-up alone never reports one.
                mActivePointerId = INVALID_POINTER_ID;

                if (mAlwaysInTapRegion) {
                    mGestureListener.onSingleTapConfirmed(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                mAlwaysInTapRegion = false;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the lifted pointer is packed into the action bits and is extracted
                // with the platform mask and shift.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                // When the tracked finger lifts, tracking moves to the remaining finger, so its
                // pointer id becomes the active one.
                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    float x = event.getY(1);
                    mDownTouchX = x;
                    mLastTouchX = x;

                    float y = event.getY(1);
                    mDownTouchY = y;
                    mLastTouchY = y;
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                // The next move is skipped whichever finger lifted, because the raw position can
                // jump to the finger that stays down.
                mSkipNextMove = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = event.getRawX();
                mLastTouchX = x;
                mDownTouchX = x;
                float y = event.getRawY();
                mLastTouchY = y;
                mDownTouchY = y;
                // A second finger rules out a tap for the rest of the gesture.
                mAlwaysInTapRegion = false;
                break;

            }
        }
        return true;
    }

    public MotionEvent getMotionEvent() {
        return mEvent;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }


    public float getRotationDegreesDelta() {
        return mRotateDetector.getRotationDegreesDelta();
    }

    /**
     * Taken from the platform detector, which reports the ratio of the current finger span to the
     * previous one.
     */
    public float getScaleFactor() {
        return mScaleDetector.getScaleFactor();
    }

    public interface GestureListener {
        void onSingleTapConfirmed(MotionEvent event);

        boolean onMove(ContentGestureDetector detector);

        boolean onRotate(ContentGestureDetector detector);

        boolean onScale(ContentGestureDetector detector);

        void endMotion();
    }


    /**
     * No-op defaults that return false. As a non-static inner class, it can only be created
     * through an existing detector instance.
     */
    public class SimpleGestureListener implements GestureListener {
        @Override
        public boolean onScale(ContentGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotate(ContentGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMove(ContentGestureDetector detector) {
            return false;
        }

        @Override
        public void onSingleTapConfirmed(MotionEvent event) {
        }

        @Override
        public void endMotion() {

        }
    }

    private static final int INVALID_POINTER_ID = -1;
    private static final String TAG = "plague.ContentGestureDetector";
    private float mLastTouchX;
    private float mLastTouchY;
    private float mDownTouchX;
    private float mDownTouchY;
    private int mActivePointerId;
    /**
     * Stored squared so the tap test needs no square root.
     */
    private int mTouchSlopSquare;
    private boolean mAlwaysInTapRegion;
    private GestureListener mGestureListener;
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    /**
     * Set when a pointer lifts and cleared by the next move, which is then ignored.
     */
    private boolean mSkipNextMove;
    /**
     * Offset of the current move: measured from the down point on the first move and from the last
     * point afterwards.
     */
    private float dx;
    private float dy;
    private MotionEvent mEvent;

    public ContentGestureDetector(@NotNull Context context, @NotNull GestureListener gestureListener) {
        mActivePointerId = INVALID_POINTER_ID;
        mSkipNextMove = false;
        mGestureListener = gestureListener;
        mRotateDetector = new RotateGestureDetector(context, new RotateListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale (double-tap then drag) is turned off, so only two-finger pinches produce
        // scale callbacks.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(mScaleDetector, false);
        ViewConfiguration config = ViewConfiguration.get(context);
        int touchSlop = config.getScaledTouchSlop();
        mTouchSlopSquare = touchSlop * touchSlop;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The listener's return value goes back to the platform detector, which decides from
            // it whether the next scale factor is measured from this event or keeps accumulating.
            return mGestureListener.onScale(ContentGestureDetector.this);
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return mGestureListener.onRotate(ContentGestureDetector.this);
        }
    }
}
