/*
 * Decodes animated content with android.graphics.Movie and wraps it as CacheableMovieContent keyed
 * by the task's uri and key. The stream overload does the decoding and returns null when
 * Movie.decodeStream gives nothing. The resource and file overloads open a stream, delegate to the
 * stream overload and close what they opened. The file overload also records the file length as
 * the content's memory size. One shared instance comes from getInstance.
 */
package com.pelnonex.loader;

import android.content.res.Resources;
import android.graphics.Movie;
import android.util.Log;

import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;
import com.pelnonex.view.content.CacheableComposeContent;
import com.pelnonex.view.content.CacheableMovieContent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class MovieGenerator implements ContentGenerator<CacheableComposeContent> {

    private static final String TAG = "plague.MoviewGenerator";

    private static MovieGenerator sInstance;
    private static final Object LOCK = new Object();

    public static MovieGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new MovieGenerator();
                }
            }
        }
        return sInstance;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(InputStream inputStream, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        // decodeStream returns null for data it cannot decode, which leaves result null.
        Movie movie = Movie.decodeStream(inputStream);
        CacheableComposeContent result = null;
        if (movie != null) {
            result = new CacheableMovieContent(task.getUri(), task.getKey(), movie);
        }
        return result;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int resId, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) {
        // An IOException from the delegated decode is logged and swallowed, giving null. An
        // unchecked not-found exception from openRawResource is not caught.
        CacheableComposeContent result = null;
        InputStream inputStream = null;
        try {
            inputStream = res.openRawResource(resId);
            result = generate(inputStream, task, res, recyclePolicy);
        } catch (IOException e) {
            Log.e(TAG, "error in open movie file", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Generate result from movie file on disk; the file length is used as the memory size
     *
     * @param fileUri — path to the movie file
     * @return Result content or null if the movie can't be decoded
     * @throws IOException if some I/O exception occurs during file reading
     */
    @Nullable
    @Override
    public CacheableComposeContent generate(String fileUri, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        File file = new File(fileUri);
        CacheableMovieContent result = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            // A missing file makes this throw FileNotFoundException to the caller, rather than
            // returning null.
            fis = new FileInputStream(file);
            int bufferSize = 16384;
            // The buffer and the mark limit are both 16384 bytes, so a reset can return to the
            // start of the file as long as no more than 16384 bytes have been read since the mark.
            bis = new BufferedInputStream(fis, bufferSize);
            bis.mark(16384);
            // Taken before decoding and used only as the cache memory size, not the decoded size.
            long fileSize = file.length();
            // The cast holds because the stream overload returns only CacheableMovieContent or
            // null.
            result = (CacheableMovieContent) generate(bis, task, res, recyclePolicy);
            if (result != null) {
                // For example, a 2,000,000-byte file records 2000000. Lengths above
                // Integer.MAX_VALUE do not fit an int and wrap when narrowed.
                result.setMemorySize((int) fileSize);
            }
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

}
