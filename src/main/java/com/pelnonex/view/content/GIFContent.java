/*
 * Draws an animated GIF through a GifDecoder and advances the frame time from the system uptime
 * clock on each draw. While playing, every draw asks each attached ContentView to redraw, which
 * keeps the animation going. The size comes from the decoder's current bitmap, multiplied by the
 * content's scale factors. When no bitmap is available, the size is reported as 0 and the cause is
 * sent to the application's error reporter.
 */
package com.pelnonex.view.content;

import android.graphics.Canvas;
import android.os.SystemClock;

import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.loader.GifDecoder;
import com.pelnonex.view.ContentView;

import org.jetbrains.annotations.NotNull;

public class GIFContent extends Content {
    private static final String TAG = "plague.GIFContent";
    private static final int DEFAULT_MOVIEW_DURATION = 1000;
    private GifDecoder mDecoder;
    private int mCurrentAnimationTime = 0;
    private boolean mPaused;
    private long mMovieStart;

    public GIFContent(@NotNull GifDecoder decoder) {
        super();
        mDecoder = decoder;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only the playing branch invalidates the views, so each frame schedules the next one. The
        // other branch redraws the frame at the stored time and requests nothing further, which
        // freezes the animation.
        if (!mPaused) {
            updateAnimationTime();
            drawMovieFrame(canvas);
            for (ContentView view : mViews) {
                view.invalidateView();
            }
        } else {
            drawMovieFrame(canvas);
        }
    }

    @Override
    public int getWidth() {
        // Scaled size is the intrinsic size times mScaleFactor times defaultScale, truncated to
        // int; e.g. 200 × 1.5 × 1.0 gives 300.
        return (int) (getIntrinsicWidth() * mScaleFactor * defaultScale);
    }

    @Override
    public int getHeight() {
        return (int) (getIntrinsicHeight() * mScaleFactor * defaultScale);
    }


    @Override
    public int getIntrinsicWidth() {
        int result = 0;
        if (mDecoder != null && mDecoder.getBitmap() != null) {
            result = mDecoder.getBitmap().getWidth();
        } else {
            // The exception is thrown only to be caught at once, so that it reaches
            // sendErrorWithoutLogs with a stack trace. A stored read error is reported as it is;
            // otherwise an IllegalStateException is reported with the block-read error as its
            // cause. Either way result stays 0.
            try {
                Exception readError = null;
                if (mDecoder != null) {
                    readError = mDecoder.getReadErrorException();
                }
                if (readError != null) {
                    throw readError;
                }
                if (mDecoder != null) {
                    readError = mDecoder.getReadBlockErrorException();
                }
                throw new IllegalStateException(mDecoder == null ? "Decoder is null" : "Bitmap in decoder is null, " + mDecoder.toString() +
                        ", error reason: " + mDecoder.getErrorDescription() + " url: ", readError);
            } catch (Exception e) {
                PelnoNexApplication.sendErrorWithoutLogs(e);
            }
        }
        return result;
    }

    @Override
    public int getIntrinsicHeight() {
        int result = 0;
        if (mDecoder != null && mDecoder.getBitmap() != null) {
            result = mDecoder.getBitmap().getHeight();
        } else {
            try {
                throw new IllegalStateException(mDecoder == null ? "Decoder is null" : "Bitmap in decoder is null, " + mDecoder.toString());
            } catch (IllegalStateException e) {
                PelnoNexApplication.sendErrorWithoutLogs(e);
            }
        }
        return result;
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        // A start time of 0 means no frame has been drawn yet, so the first draw anchors playback
        // at the current time.
        if (mMovieStart == 0) { // first time
            mMovieStart = now;
        }
        int dur = mDecoder.getDuration();
        // A zero duration would make the modulo below divide by zero, so a one-second loop is used
        // instead.
        if (dur == 0) {
            dur = DEFAULT_MOVIEW_DURATION;
        }
        // Elapsed time wraps modulo the duration so the animation loops; e.g. 2500 ms elapsed with
        // a 1000 ms duration gives frame time 500.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    private void drawMovieFrame(Canvas canvas) {
        mDecoder.setTime(mCurrentAnimationTime);
        mDecoder.draw(canvas);
    }
}
