/*
 * A two-state switch whose sliding knob (the billet) sits inside a RelativeLayout with a
 * background, and whose state is set by the knob's x offset: 0 is off and rightBound (container
 * width minus billet width) is on. A tap toggles the state and animates the knob. A drag moves the
 * knob directly through a GestureDetector that is created on attach, and on release or fling the
 * knob is animated to the nearer end or to the end it was flung toward. Every animation ends by
 * placing the knob and reading the checked state back from its position, so the state, the
 * position and the listener stay in step.
 */
package com.pelnonex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnonex.R;

@SuppressWarnings("deprecation")
public class SettingsSwitchView extends RelativeLayout implements Checkable {
    private static final String TAG = "whp.SettingsSwitchView";

    /**
     * Shared template for the billet's layout params; the constructor copies it into a new object,
     * so this static instance is never attached to a view.
     */
    private static final ViewGroup.LayoutParams originalLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    public SettingsSwitchView(Context context) {
        this(context, null);
    }

    public SettingsSwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.settings_switch_bg);

        // The billet starts at x 0, the off position, which matches the default checked value of
        // false.
        billet = new BilletView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(originalLayoutParams);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        setGravity(RelativeLayout.CENTER_VERTICAL);
        addView(billet, lp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // gestureListener and gestureDetector exist only after attachment, and onTouchEvent uses
        // both without a null check.
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // Long-press is disabled so that holding the knob still lets onScroll and onSingleTapUp
        // fire.
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // rightBound stays 0 until a draw after layout, so the first real frame re-applies the
        // position: with width 120 and billet 50, rightBound becomes 70 and a switch checked
        // before that draw jumps to x 70.
        boolean uninitialized = (rightBound == 0);

        int width = getWidth();
        int biletWidth = billet.getWidth();
        rightBound = width - biletWidth;

        if (uninitialized) {
            updateViewState();
        }

        super.onDraw(canvas);
    }

    public interface OnCheckedChangeListener {
        void checkedChange(SettingsSwitchView widget, boolean isChecked);
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }
    
    @Override
    public void setChecked(boolean checked) {
        // A programmatic change notifies the listener through setCheckedInner and moves the billet
        // without animation; passing the current value does nothing.
        if (this.checked != checked) {
            setCheckedInner(checked);
            updateViewState();
        }
    }

    /**
     * Same snap as setChecked, but the listener is not called.
     */
    public void setCheckedWithoutCallBack(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            updateViewState();
        }
    }

    /**
     * The only place the listener fires, and only on a real change. A tap goes through here twice:
     * toggle flips the flag, and updateState later finds the same value, so the listener fires
     * once.
     */
    private void setCheckedInner(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.checkedChange(this, checked);
            }
        }
    }

    private void updateViewState() {
        // Off maps to x 0 and on to rightBound; setX also refreshes the billet's icon.
        float x = checked ? rightBound : 0;
        billet.setX(x);
        billet.postInvalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setCheckedInner(!checked);
        animatedScroll(checked);
    }

    /**
     * Reads the state from where the billet stopped, and anything past the midpoint counts as on.
     * rightBound / 2 is integer division: rightBound 71 gives 35, so x 35.5 is on.
     */
    private void updateState() {
        float x = billet.getX();
        boolean checked = x > (rightBound / 2);
        setCheckedInner(checked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This check runs before the detector sees ACTION_UP. After a drag, finishScroll starts
        // the settle animation first, and an onFling from the same event may then start its own.
        if (event != null && event.getAction() == MotionEvent.ACTION_UP
                && gestureListener.isScrolling) {
            gestureListener.isScrolling = false;
            finishScroll();
        }
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the later MOVE and UP events keep arriving
        // here.
        return true;
    }
    
    /**
     * Uses the same midpoint rule as updateState but animates to the chosen end; the checked flag
     * changes only when that animation ends.
     */
    private void finishScroll() {
        float x = billet.getX();
        boolean checked = x > (rightBound / 2);
        animatedScroll(checked);
    }

    /**
     * distanceX is the previous x minus the current x, so it is subtracted, and the result is
     * clamped to 0..rightBound: x 60 with distanceX -20 and rightBound 70 gives 70. Below API 11
     * the billet does not follow the finger.
     */
    private void scrollBy(float distanceX) {
        if (Build.VERSION.SDK_INT >= 11) {
            float x = billet.getX();
            x -= distanceX;
            if (x > rightBound) {
                x = rightBound;
            } else if (x < 0) {
                x = 0f;
            }
            billet.setX(x);
            invalidate();
        }
    }
    
    private void animatedScroll(boolean checked) {
        animatedScroll(checked, 0);
    }

    /**
     * Animates to the end that matches checked, in a fixed 200 ms.
     */
    private void animatedScroll(boolean checked, float velocityX) {
        float x = checked ? rightBound : 0f;
        animateTo(x, velocityX, 200);
    }

    private void animateTo(final float x, float velocityX, long duration) {
        // TranslateAnimation only shifts the drawing. Every caller passes 0 as the start delta, so
        // the image slides from its current spot by the target minus current x, and the real
        // position is set in onAnimationEnd.
        Animation anim = new TranslateAnimation(velocityX, x - billet.getX(), 0f, 0f);
        anim.setDuration(duration);
        LinearInterpolator interpolator = new LinearInterpolator();
        anim.setInterpolator(interpolator);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // move the billet to its final position
                billet.setX(x);
                SettingsSwitchView.this.postInvalidate();
                // updateState rereads the final position, so the checked flag and the listener
                // follow wherever the billet actually ended.
                updateState();
            }
        });
        billet.startAnimation(anim);
    }

    private OnCheckedChangeListener onCheckedChangeListener;

    private boolean checked = false;

    private GestureDetector gestureDetector;
    private GestureListener gestureListener;

    private BilletView billet;

    /**
     * The knob: a frame with a centred icon that swaps between the off and on images as it moves.
     * Below API 11, setX and getX use the left margin in the parent RelativeLayout instead, so all
     * position logic goes through these overrides.
     */
    private class BilletView extends FrameLayout {
        public BilletView(Context context) {
            super(context);
            setBackgroundResource(R.drawable.settings_switch_billet);

            icon = new ImageView(context);
            icon.setBackgroundResource(R.drawable.settings_switch_off);
            LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(icon, lp);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            updateIcon();
            super.onDraw(canvas);
        }

        @Override
        public void setX(float x) {
            if (Build.VERSION.SDK_INT >= 11) {
                super.setX(x);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.leftMargin = (int) x;
            }
            updateIcon();
        }

        @Override
        public float getX() {
            float x = 0f;
            if (Build.VERSION.SDK_INT >= 11) {
                x = super.getX();
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                x = lp.leftMargin;
            }
            return x;
        }

        private void updateIcon() {
            float x = getX();
            // The icon flips only outside a 10% band around the midpoint, so small moves near the
            // middle don't switch it back and forth. With rightBound 70 the midpoint is 35, so it
            // turns off below 31.5 and on above 38.5; in between it keeps its last image.
            if (isDrawableSwitchOn && x < (rightBound / 2) * (1 - HYSTERESIS_PART)) {
                icon.setBackgroundResource(R.drawable.settings_switch_off);
                isDrawableSwitchOn = false;
            } else if (x > (rightBound / 2) * (1 + HYSTERESIS_PART)) {
                icon.setBackgroundResource(R.drawable.settings_switch_on);
                isDrawableSwitchOn = true;
            }
        }

        private boolean isDrawableSwitchOn = false;
        private static final float HYSTERESIS_PART = 0.1f;

        private View icon;
    }

    /**
     * Largest billet x in pixels, set on each onDraw; 0 before the first draw.
     */
    private int rightBound;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            isScrolling = true;
            scrollBy(distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling with the billet already at an end does nothing. Otherwise the billet travels
            // to the end in the fling's direction, taking distance over speed capped at 200 ms:
            // from x 20 toward rightBound 70 at 1000 px/s, that is 50 / 1000 * 1000 = 50 ms.
            isScrolling = false;
            float x = billet.getX();
            if (x <= 0 || x >= rightBound) {
                return true;
            }
            float distance;
            float to;
            if (velocityX > 0) {
                distance = rightBound - x;
                to = rightBound;
            } else {
                distance = x;
                to = 0f;
            }
            long duration = Math.min(200, (long) Math.abs(distance / velocityX * 1000f));
            animateTo(to, 0f, duration);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // toggle flips the state and animates; performClick then runs the view's ordinary
            // click handling.
            toggle();
            performClick();
            return true;
        }

        /**
         * Set by onScroll and cleared by onFling or by the outer onTouchEvent, which uses it to
         * tell that an ACTION_UP ends a drag.
         */
        private boolean isScrolling = false;
    }
}
