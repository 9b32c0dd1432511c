/*
 * Starts and stops the shimmer effects used for text, previews, backgrounds and clickable spans.
 * Each start method first clears any earlier effect on the view. It then applies a static color
 * taken from awesomeColors by index. When glow is requested it builds a GlimmerBgAnimation
 * subclass, gives it a linear interpolator and infinite repeat, registers it with the optional
 * AdapterScrollDetector so scrolling pauses it, and starts it on the view. The stop methods cancel
 * the view's animation, drop any paint shader or background, and invalidate so the next draw shows
 * the plain state, while the span variants return a UserSpan that reads the animation's current
 * gradient while drawing.
 */
package com.pelnonex.view.Glim;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.adapters.AdapterScrollDetector;
import com.pelnonex.adapters.NotificationAdapter;
import com.pelnonex.service.data.AwsomnessObject;

public class GlimmerAnimations {

    /**
     * Implemented by animations whose current gradient is read by other code during drawing;
     * UserSpan calls getCurrentShader in updateDrawState and falls back to a flat color when it
     * returns null.
     */
    public interface GlimmerAnimationInterface {
        public LinearGradient getCurrentShader();
    }

    /**
     * Index 0 is white and means "no color"; indices 1–7 are the resource colors. Built when the
     * class loads, so Storage.instance must already hold a context.
     */
    private static int[] awesomeColors = new int[]{
            Color.WHITE,
            Storage.instance.getContext().getResources().getColor(R.color.awesome_1_color),
            Storage.instance.getContext().getResources().getColor(R.color.awsome_2_color),
            Storage.instance.getContext().getResources().getColor(R.color.awsome_3_color),
            Storage.instance.getContext().getResources().getColor(R.color.awsome_4_color),
            Storage.instance.getContext().getResources().getColor(R.color.awsome_5_color),
            Storage.instance.getContext().getResources().getColor(R.color.awsome_6_color),
            Storage.instance.getContext().getResources().getColor(R.color.awsome_7_color),
    };

    /**
     * Unpacks the object into a color index and a glow flag; a null object does nothing, so
     * whatever effect the view already has stays in place.
     */
    public static void startTextViewGlimEffect (AdapterScrollDetector scrollDetector, TextView view, AwsomnessObject awesomness, int defaultColor) {
        if (awesomness != null) {
            startTextViewGlimEffect(scrollDetector, view, awesomness.color, defaultColor, awesomness.glow);
        }
    }

    /**
     * pos must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException. Index 0 returns
     * white.
     */
    public static int getAwesomeColor(int pos) {
        return awesomeColors[pos];
    }

    @Deprecated
    public static void startTextViewGlimEffect(TextView view) {
        // Keeps the view's own text color (index 0) and always glows. No scroll detector is
        // passed, so this shimmer is never paused by scrolling.
        startTextViewGlimEffect(null, view, 0, view.getCurrentTextColor(), true);
    }

    public static void startTextViewGlimEffect(AdapterScrollDetector scrollDetector, TextView view, int colorPos, int defaultColor, boolean isGlim) {
        if (view == null) {
            Log.e("whp.Glimmer", "WTF?! textview was null");
            return;
        }
        Log.d("whp.Glimmer", "startTextViewGlimEffect("+view.getText()+", "+colorPos+", "+defaultColor +isGlim);

        // Cancels any running shimmer and removes the text shader first, so a recycled view
        // neither runs two animations nor keeps a stale gradient.
        stopTextViewGlimEffect(view);

        // For index 0 a white defaultColor means leave the current text color unchanged; any other
        // default is applied.
        if (colorPos == 0) { // clear
            if (defaultColor != Color.WHITE) {
                view.setTextColor(defaultColor);
            }
        } else {
            view.setTextColor(awesomeColors[colorPos]);
        }

        if (isGlim) {
            // The animation takes the text color set just above as its base color; its constructor
            // throws IllegalArgumentException when that color is white.
            GlimmerTextViewAnimation shaderAnimation = new GlimmerTextViewAnimation(view, false, view.getCurrentTextColor());
            shaderAnimation.setInterpolator(new LinearInterpolator());
            shaderAnimation.setRepeatCount(Animation.INFINITE);

            // Registering lets the scroll and fling callbacks pause the sweep and resume it
            // afterwards.
            if (scrollDetector != null) {
                scrollDetector.addListener(shaderAnimation);
            }

            view.startAnimation(shaderAnimation);
        }
    }

    public static void startPreviewGlimEffect(TextView view) {
        startPreviewGlimEffect(null, view, 0, view.getCurrentTextColor(), true);
    }

    /**
     * Same flow as startTextViewGlimEffect, but GlimmerPreviewAnimation starts its first sweep
     * without the initial delay.
     */
    public static void startPreviewGlimEffect(AdapterScrollDetector scrollDetector, TextView view, int colorPos, int defaultColor, boolean isGlim) {
        if (view == null) {
            Log.e("whp.Glimmer", "WTF?! textview was null");
            return;
        }
        Log.d("whp.Glimmer", "startTextViewGlimEffect("+view.getText()+", "+colorPos+", "+defaultColor +isGlim);

        stopTextViewGlimEffect(view);

        if (colorPos == 0) { // clear
            if (defaultColor != Color.WHITE) {
                view.setTextColor(defaultColor);
            }
        } else {
            view.setTextColor(awesomeColors[colorPos]);
        }

        if (isGlim) {
            GlimmerPreviewAnimation shaderAnimation = new GlimmerPreviewAnimation(view, view.getCurrentTextColor());
            shaderAnimation.setInterpolator(new LinearInterpolator());
            shaderAnimation.setRepeatCount(Animation.INFINITE);

            if (scrollDetector != null) {
                scrollDetector.addListener(shaderAnimation);
            }

            view.startAnimation(shaderAnimation);
        }
    }

    public static void startBgGlimEffect(AdapterScrollDetector scrollDetector, View view, AwsomnessObject awesomness) {
        if (view != null && awesomness != null) {
            // Clears any earlier background animation first, so recycled views do not keep it.
            stopBgGlimEffect(view);
            // Color 0 leaves no background. Otherwise glow animates a gradient over a
            // semi-transparent fill, and no glow sets a flat fill at alpha 0xc2 (194 of 255, about
            // 76% opaque).
            if (awesomness.color == 0) { // clear
                view.setBackgroundDrawable(null);
            } else {
                if (awesomness.glow) {
                    GlimmerBgAnimation shaderAnimation = new GlimmerBgAnimation(view, awesomeColors[awesomness.color]);
                    shaderAnimation.setInterpolator(new LinearInterpolator());
                    shaderAnimation.setRepeatCount(Animation.INFINITE);

                    if (scrollDetector != null) {
                        scrollDetector.addListener(shaderAnimation);
                    }

                    view.startAnimation(shaderAnimation);
                } else {
                    PaintDrawable paintDrawable = new PaintDrawable(awesomeColors[awesomness.color]);
                    paintDrawable.setAlpha(0xc2);
                    view.setBackgroundDrawable(paintDrawable);
                }
            }
        }
    }

    /**
     * view must not be null. Clearing the background here also removes the PaintDrawable that a
     * GlimmerBgAnimation installs on its first frame.
     */
    public static void stopBgGlimEffect(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
            view.setAnimation(null);
        }
        view.setBackgroundDrawable(null);
        view.invalidate();
    }

    /**
     * Runs the one-argument stop, then restores defaultColor unless it is white.
     */
    public static void stopTextViewGlimEffect(TextView view, int defaultColor) {
        stopTextViewGlimEffect(view);
        if (defaultColor != Color.WHITE) {
            view.setTextColor(defaultColor);
        }
    }

    public static void stopTextViewGlimEffect(TextView view) {
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
            view.setAnimation(null);
        }
        if (view.getPaint() != null) {
            view.getPaint().setShader(null);
        }
        view.invalidate();
    }

    /**
     * Builds the span that colors a user name inside a TextView, and returns null when textView or
     * awesomness is null. Color index 0 uses defaultColor. With glow, the span takes its paint
     * shader from a GlimmerSpanAnimation running on the whole textView, and that animation only
     * invalidates the view on each step. Without glow, the span draws a fixed color.
     */
    public static UserSpan startSpanGlimEffect(AdapterScrollDetector scrollDetector, TextView textView, AwsomnessObject awesomness, int defaultColor, NotificationAdapter.EventClickListener eventClickListener) {
        UserSpan span = null;
        if (textView != null && awesomness != null) {
            int color;
            if (awesomness.color == 0) { // clear
                color = defaultColor;
            } else {
                color = awesomeColors[awesomness.color];
            }

            if (awesomness.glow) {
                GlimmerSpanAnimation shaderAnimation = new GlimmerSpanAnimation(textView, color);
                shaderAnimation.setInterpolator(new LinearInterpolator());
                shaderAnimation.setRepeatCount(Animation.INFINITE);

                span = new UserSpan(shaderAnimation, eventClickListener);
                textView.startAnimation(shaderAnimation);
                if (scrollDetector != null) {
                    scrollDetector.addListener(shaderAnimation);
                }
            } else {
                span = new UserSpan(color, eventClickListener);
            }
        }
        return span;
    }

    /**
     * Same as the overload above, but the span reports clicks with a user id through
     * UserClickListener instead of a position.
     */
    public static UserSpan startSpanGlimEffect(AdapterScrollDetector scrollDetector, TextView textView, AwsomnessObject awesomness, int defaultColor, UserSpan.UserClickListener eventClickListener) {
        UserSpan span = null;
        if (textView != null && awesomness != null) {
            int color;
            if (awesomness.color == 0) { // clear
                color = defaultColor;
            } else {
                color = awesomeColors[awesomness.color];
            }

            if (awesomness.glow) {
                GlimmerSpanAnimation shaderAnimation = new GlimmerSpanAnimation(textView, color);
                shaderAnimation.setInterpolator(new LinearInterpolator());
                shaderAnimation.setRepeatCount(Animation.INFINITE);

                span = new UserSpan(shaderAnimation, eventClickListener);
                textView.startAnimation(shaderAnimation);
                if (scrollDetector != null) {
                    scrollDetector.addListener(shaderAnimation);
                }
            } else {
                span = new UserSpan(color, eventClickListener);
            }
        }
        return span;
    }
}
