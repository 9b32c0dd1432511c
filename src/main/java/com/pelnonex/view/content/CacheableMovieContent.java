/*
 * Wraps a Movie in MovieContent as cacheable content. The caller sets the memory size; the content
 * always reports itself valid and is never recycled here.
 */
package com.pelnonex.view.content;

import android.graphics.Movie;

import org.jetbrains.annotations.NotNull;

public class CacheableMovieContent extends CacheableContentWrapper {

    /**
     * Stays 1 until setMemorySize is called.
     */
    private int mMemorySize = 1;

    public CacheableMovieContent(String url, String key, @NotNull Movie movie) {
        // checkMovie runs inside the super call, so a null movie fails before MovieContent is
        // built.
        super(url, key, new MovieContent(checkMovie(movie)));
    }

    private static Movie checkMovie(Movie movie) {
        if (movie != null) {
            return movie;
        } else {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", new Object[]{"movie", "com/pelnonex/view/content/CacheableMovieContent", "<init>"}));
        }
    }

    public void setMemorySize(int memorySize) {
        mMemorySize = memorySize;
    }

    @Override
    public int getMemorySize() {
        return mMemorySize;
    }

    @Override
    public boolean hasValidContent() {
        return true;
    }

    /**
     * Has no effect, since this content is always valid.
     */
    @Override
    public void lockRecycle(boolean lock) {}
}
