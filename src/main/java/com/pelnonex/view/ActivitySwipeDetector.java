/*
 * Turns a touch gesture into vertical swipe callbacks. onTouch stores the Y of the press and, on
 * release, compares it with the release Y against MIN_DISTANCE. It then calls the matching on...
 * method, which logs and forwards to the listener set through setOnSwipeListener. A release closer
 * than the threshold is reported through onHideKeyb instead.
 */
package com.pelnonex.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private float downY, upY;
    static final int MIN_DISTANCE = 100;
    private OnSwipeListener listener;

    public interface OnSwipeListener {
        void onTopToBottomSwipe();
        void onBottomToTopSwipe();
        void onHideKeyb();
    }

    public void setOnSwipeListener (OnSwipeListener listener) {
        this.listener = listener;
    }


    public void onRightToLeftSwipe(){
        Log.i(logTag, "RightToLeftSwipe!");
    }

    public void onLeftToRightSwipe(){
        Log.i(logTag, "LeftToRightSwipe!");
    }

    public void onHidekeyb() {
        Log.i(logTag, "onHidekeyb!");
        if (listener != null)
            listener.onHideKeyb();
    }

    public void onTopToBottomSwipe(){
        Log.i(logTag, "onTopToBottomSwipe!");
        if (listener != null)
            listener.onTopToBottomSwipe();
    }

    public void onBottomToTopSwipe(){
        Log.i(logTag, "onBottomToTopSwipe!");
        if (listener != null)
            listener.onBottomToTopSwipe();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction() is compared without masking, so multi-pointer actions that carry a pointer
        // index in the upper bits match neither case and return false.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                // Returning true for the press keeps the view delivering the rest of this gesture,
                // including the release; downY is only meaningful once this has run.
                downY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upY = event.getY();
                // Positive means the finger moved up: down at 500 and up at 350 gives 150, which
                // is over 100, so the bottom-to-top path runs.
                float deltaY = downY - upY;

                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE){
                    // top to bottom?
                    if(deltaY < 0) {
                        this.onTopToBottomSwipe();
                    }
                    // bottom to top?
                    if(deltaY > 0) {
                        this.onBottomToTopSwipe();
                    }
                    return true;
                }
                else {
                    // The threshold test is strict, so a movement of exactly 100 also lands here.
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
                    this.onHidekeyb();
                    return false; // allow other events like Click to be processed
                }
            }
        }
        return false;
    }

}
