/*
 * Plays an android.graphics.Movie the same way: each unpaused draw derives a frame time from
 * uptime, draws that frame at the origin and invalidates every attached ContentView to request the
 * next. Pausing freezes the frame time, and resuming continues from the frozen frame. Sizes come
 * from the movie's dimensions times the content's scale factors.
 */
package com.pelnonex.view.content;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import com.pelnonex.view.ContentView;

import org.jetbrains.annotations.NotNull;

public class MovieContent extends Content {
    private static final String TAG = "plague.MovieContent";
    private static final int DEFAULT_MOVIEW_DURATION = 1000;
    private Movie mMovie;
    private int mCurrentAnimationTime = 0;
    private boolean mPaused;
    private long mMovieStart;

    public MovieContent(@NotNull Movie movie) {
        super();
        mMovie = movie;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing does nothing without a movie.
        if (mMovie != null) {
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
    }

    @Override
    public int getHeight() {
        return (int) (mMovie.height() * mScaleFactor * defaultScale);
    }

    @Override
    public int getWidth() {
        return (int) (mMovie.width() * mScaleFactor * defaultScale);
    }

    @Override
    public int getIntrinsicWidth() {
        return mMovie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return mMovie.height();
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!mPaused) {
            // Resuming moves the start time back by the frozen frame time, so playback continues
            // where it stopped. For example, paused at 400 ms and resumed at uptime 10000 gives
            // start 9600, so the next frame is again at 400.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        // Views are invalidated on both pause and resume so the current state is drawn at once.
        for (ContentView view : mViews) {
            view.invalidate();
        }
    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        // Zero marks "not started", so the first draw anchors the start time to now.
        if (mMovieStart == 0) { // first time
            mMovieStart = now;
        }
        int dur = mMovie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIEW_DURATION;
        }
        // A zero duration is replaced by 1000 ms before the modulo; e.g. 1800 ms elapsed in a 1000
        // ms movie gives frame 800.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        mMovie.draw(canvas, 0, 0);
    }
}
