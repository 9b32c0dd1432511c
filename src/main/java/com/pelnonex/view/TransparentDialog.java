/*
 * Dialog that can show a clock view and a transient error line, both found in its content by id.
 * showError fades the error in over 400 ms, holds it for 3 s, fades it out over 400 ms and then
 * hides it. showErrorAndClose does the same and also sets needClose, so the end of the fade-out
 * dismisses the dialog. Clock visibility changes are reported to an optional listener. The error
 * view and its animations are built on the first error call, so the content view must be set
 * before then.
 */
package com.pelnonex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.pelnonex.R;

public class TransparentDialog extends Dialog {


    public TransparentDialog(Context context) {
        super(context);
    }

    public TransparentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Looked up lazily by showClock; hideClock only acts once showClock has found the view.
     */
    Clock clock;
    /**
     * Never reset once set, so after showErrorAndClose every later fade-out end dismisses the
     * dialog.
     */
    boolean needClose = false;

    public void showClock() {
        if (clock == null) {
            clock = (Clock) findViewById(R.id.clock);
        }
        if (clock != null) {
            clock.setVisibility(View.VISIBLE);
        }
        // The listener is told the clock is visible even when no clock view was found.
        if (clockChangedVisibilityListener != null) {
            clockChangedVisibilityListener.onClockVisibilityChanged(true);
        }
    }

    public void hideClock() {
        if (clock != null) {
            clock.setVisibility(View.INVISIBLE);
        }
        if (clockChangedVisibilityListener != null) {
            clockChangedVisibilityListener.onClockVisibilityChanged(false);
        }
    }

    private TextView tvError;
    public void showError(String error) {
        // The first call finds the view and builds both animations; tvError must exist in the
        // layout or setText throws.
        if (tvError == null) {
            tvError = (TextView) findViewById(R.id.tvError);
            initErrorAnim();
        }
        tvError.setText(error);
        tvError.setVisibility(View.VISIBLE);
        tvError.startAnimation(errorFadeIn);
    }

    public void showErrorAndClose(String error) {
        needClose = true;
        if (tvError == null) {
            tvError = (TextView) findViewById(R.id.tvError);
            initErrorAnim();
        }
        tvError.setText(error);
        tvError.setVisibility(View.VISIBLE);
        tvError.startAnimation(errorFadeIn);
    }

    private AlphaAnimation errorFadeIn;
    private AlphaAnimation errorFadeOut;
    /**
     * Chains the two fades: the end of the fade-in posts the fade-out to run 3000 ms later on
     * tvError's handler.
     */
    private void initErrorAnim() {
        errorFadeIn = new AlphaAnimation(0.0f, 1.0f);
        errorFadeIn.setDuration(400);
        errorFadeIn.setInterpolator(new DecelerateInterpolator());
        errorFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tvError.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvError.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvError.startAnimation(errorFadeOut);
                    }
                }, 3000);
            }
        });

        errorFadeOut = new AlphaAnimation(1, 0);
        errorFadeOut.setDuration(400);
        errorFadeOut.setInterpolator(new DecelerateInterpolator());
        errorFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the error line's space in the layout.
                tvError.setVisibility(View.INVISIBLE);
                if (needClose) {
                    dismiss();
                }
            }
        });
    }

    ClockChangedVisibilityListener clockChangedVisibilityListener;

    public void setClockChangedVisibilityListener(ClockChangedVisibilityListener clockChangedVisibilityListener) {
        this.clockChangedVisibilityListener = clockChangedVisibilityListener;
    }

    public interface ClockChangedVisibilityListener {
        public void onClockVisibilityChanged(boolean visible);
    }
}
