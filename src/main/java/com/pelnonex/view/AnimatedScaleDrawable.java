/*
 * start sets the start time and calls run. Each run computes the scale from the uptime elapsed,
 * invalidates and schedules itself again one frame later. draw scales the canvas about the center
 * before drawing the wrapped drawable. The wrapped drawable's own invalidations and schedules are
 * passed on to this drawable's host. stop cancels the pending frame and goes back to full size.
 */
package com.pelnonex.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Wraps a drawable and makes it beat: while running, the drawable grows and shrinks about its
 * center, between MIN_SCALE and full size, once every PERIOD_MS. It is Animatable, so a
 * ProgressBar that takes it as its indeterminate drawable starts and stops it.
 */
public class AnimatedScaleDrawable extends Drawable implements Animatable, Runnable, Drawable.Callback {

    private static final long PERIOD_MS = 800;
    /**
     * About 60 frames a second, or 50 frames per 800 ms beat.
     */
    private static final long FRAME_MS = 16;
    /**
     * The scale stays between 0.75 and 1, so the drawing never leaves its bounds.
     */
    private static final float MIN_SCALE = 0.75f;

    private final Drawable mDrawable;
    private boolean mRunning;
    private long mStartTime;
    private float mScale = 1f;

    public AnimatedScaleDrawable(final Drawable drawable) {
        mDrawable = drawable;
        // Makes this drawable the wrapped drawable's callback, so its redraw and scheduling
        // requests pass through the methods below.
        mDrawable.setCallback(this);
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        // The saved state is restored after drawing, so the scale does not leak into the host's
        // later drawing.
        final int save = canvas.save();
        canvas.scale(mScale, mScale, bounds.exactCenterX(), bounds.exactCenterY());
        mDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        // The wrapped drawable fills the same bounds and is shrunk only at draw time.
        mDrawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        // The size is unscaled, so layout reserves full size and the beat shrinks within it.
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(final int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        mDrawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            // Uptime is the clock scheduleSelf uses, so the phase and the frame times share one
            // time base.
            mStartTime = SystemClock.uptimeMillis();
            // Draws the first frame at once, with phase 0 and scale 1, and schedules the next one.
            run();
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mRunning = false;
            unscheduleSelf(this);
            // Resets to full size and redraws, so a stopped drawable does not freeze mid-beat.
            mScale = 1f;
            invalidateSelf();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /** One frame: the scale follows a cosine, full size at the start of each beat. */
    @Override
    public void run() {
        final long now = SystemClock.uptimeMillis();
        final double phase = (double) ((now - mStartTime) % PERIOD_MS) / PERIOD_MS;
        // At 0 ms the cosine is 1 and the scale 1. At 200 ms it is 0 and the scale 0.875. At 400
        // ms it is -1 and the scale 0.75.
        mScale = MIN_SCALE + (1f - MIN_SCALE) * (float) (0.5 + 0.5 * Math.cos(2 * Math.PI * phase));
        invalidateSelf();
        if (mRunning) {
            // scheduleSelf does nothing while no host callback is set, so the animation advances
            // only when attached.
            scheduleSelf(this, now + FRAME_MS);
        }
    }

    @Override
    public void invalidateDrawable(final Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        // Passes the wrapped drawable's own animation frames to this drawable's host.
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        unscheduleSelf(what);
    }
}
