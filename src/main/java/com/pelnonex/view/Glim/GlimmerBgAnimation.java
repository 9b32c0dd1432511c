/*
 * Animates a white band sweeping across a view by stepping through a precomputed array of linear
 * gradients, one for each step a few dp wide. calculate sizes the steps from the view's width,
 * sets the duration and start offset, and builds the gradients. The constructor runs it at once
 * or, when the view has no width yet, on the first pre-draw; until then isInited stays false and
 * nothing is drawn. applyTransformation picks the gradient for the current time and puts it on a
 * semi-transparent background paint. The scroll callbacks pause and resume the sweep by shifting
 * the start time, and subclasses reuse this timing but apply the gradient elsewhere.
 */
package com.pelnonex.view.Glim;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.fenteren.libraries.utils.DisplayUtils;
import com.pelnonex.adapters.AdapterScrollDetector;

public class GlimmerBgAnimation extends Animation implements GlimmerAnimations.GlimmerAnimationInterface, AdapterScrollDetector.OnScrollStateChangedListener {
    private static final String TAG = "whp.GlimmerBgAnimation";
    public static final int GRADIENT_WIDTH_DP = 25;
    public static final int STEP_SIZE_DP = 5;
    public static final int STEP_TIME = 45;
    protected final View view;
    protected int color;
    protected float stepTime;
    protected int step;
    protected LinearGradient[] gradients;
    protected long startOffset;
    protected boolean isInited = false;
    private Paint paint;

    public GlimmerBgAnimation(View view, int color) {
        this.view = view;
        this.color = color;

        // The band itself is white, so a white base color would make the whole gradient white and
        // the sweep invisible.
        if (color == Color.WHITE) {
            throw new IllegalArgumentException("Provide color!");
        }

        // Width is compared in pixels; a view narrower than 5 px is treated as not yet laid out,
        // so calculate waits for the first pre-draw, when the width is known. The listener removes
        // itself so that it runs once.
        if (view.getWidth() < STEP_SIZE_DP) {
            final ViewTreeObserver treeObserver = view.getViewTreeObserver();
            treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    calculate();
                    return true;
                }
            });
        } else {
            calculate();
        }
    }

    protected void calculate() {
        float stepSize = DisplayUtils.instance.dpToPx(STEP_SIZE_DP);
        float grad_w = DisplayUtils.instance.dpToPx(GRADIENT_WIDTH_DP) / 2f;
        // The seven extra steps carry the band past the right edge. Example: a width of 300 px,
        // with dpToPx(5) returning 10, gives 37 steps, a duration of 1665 ms and a stepTime of
        // 1/37.
        int stepCount = (int) (view.getWidth()/ stepSize + 7);
        long duration = stepCount * STEP_TIME;
        stepTime =  ((float)1) / stepCount;
        setDuration(duration);
        // The same duration is used as the start offset, so the sweep waits one full sweep length
        // before it starts moving.
        startOffset = duration;
        setStartOffset(startOffset);

        float angle = GRADIENT_WIDTH_DP;
        float correction = (1.1f * stepSize);
        // There is one more gradient than there are steps because interpolatedTime reaches 1.0 on
        // the last frame, giving step = stepCount; in the example, step 37 needs index 37.
        gradients = new LinearGradient[stepCount+1];
        for(int i = 0; i < gradients.length; i++) {
            // Each gradient runs grad_w either side of i steps, shifted left by 1.1 steps, from y
            // = -25 to 0, which slants the band. CLAMP keeps the base color outside the band.
            gradients[i] = new LinearGradient(i * stepSize - grad_w - correction, -angle, i * stepSize + grad_w - correction, 0, new int[]{color, Color.WHITE, color}, null, Shader.TileMode.CLAMP);
        }
        isInited = true;
    }

    /**
     * The last step that was applied; work is done only when the step changes, so repeated frames
     * within one step cause no redraw.
     */
    int prevStep = -1;
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (!fling && !scroll && isInited) {
            step = (int) (interpolatedTime / stepTime);
            if (step != prevStep) {
                // On the first frame that draws, installs a PaintDrawable with the base color at
                // alpha 0xc2 and keeps its Paint, so each later step only swaps the shader.
                if (paint == null) {
                    PaintDrawable paintDrawable = new PaintDrawable(color);
                    paintDrawable.setBounds(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    paintDrawable.setAlpha(0xc2);
                    view.setBackgroundDrawable(paintDrawable);
                    paint = ((PaintDrawable) view.getBackground()).getPaint();
                }
                if (paint != null) {
                    paint.setShader(gradients[step]);
                    view.invalidate();
                }
                prevStep = step;
            }
        }
    }

    @Override
    public LinearGradient getCurrentShader() {
        // Returns null until calculate has run, and after that the gradient of the most recently
        // computed step.
        return gradients == null ? null : gradients[step];
    }


    /**
     * Set by the scroll detector callbacks; while either is true, applyTransformation skips
     * drawing and the last gradient stays on screen.
     */
    protected boolean fling = false;
    protected boolean scroll = false;
    @Override
    public void onFlingEnd() {
        fling = false;
        resume();
    }

    @Override
    public void onFlingStart() {
        fling = true;
        pause();
    }

    @Override
    public void onScrollEnd() {
        scroll = false;
        resume();
    }

    @Override
    public void onScrollStart() {
        scroll = true;
        pause();
    }

    private boolean paused;
    private long elapsedAtPause;

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // On the first frame after pause, records how far into the animation it was;
        // elapsedAtPause is 0 only right after pause.
        if (paused && elapsedAtPause == 0) {
            elapsedAtPause = currentTime - getStartTime();
        }
        // While paused, moving the start time forward keeps currentTime minus the start time
        // fixed, so progress stays frozen and later resumes from the same point.
        if (paused) {
            setStartTime(currentTime - elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    /**
     * Clearing elapsedAtPause makes the next getTransformation call record the current progress.
     */
    public void pause() {
        elapsedAtPause = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
