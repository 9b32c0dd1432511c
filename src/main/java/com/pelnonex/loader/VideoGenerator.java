/*
 * Supplies CacheableVideo content from a file path only. The stream and resource-id overloads
 * throw UnsupportedOperationException. The file overload wraps the path and task key without
 * opening or checking the file. One shared instance comes from getInstance, created under LOCK
 * with a double check.
 */
package com.pelnonex.loader;

import android.content.res.Resources;

import com.fenteren.imageControl.CacheableVideo;
import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class VideoGenerator implements ContentGenerator<CacheableVideo> {

    private static final String TAG = "plague.VideoGenerator";

    private static VideoGenerator sInstance;
    private static final Object LOCK = new Object();

    public static VideoGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new VideoGenerator();
                }
            }
        }
        return sInstance;
    }

    @Nullable
    @Override
    public CacheableVideo generate(InputStream inputStream, ContentLoadTask<CacheableVideo> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        // Unchecked, so a task that routes video through a stream fails at generation time rather
        // than at compile time.
        throw new UnsupportedOperationException("VideoGenerator doesn't work with input stream");
    }

    @Nullable
    @Override
    public CacheableVideo generate(int resId, ContentLoadTask<CacheableVideo> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) {
        throw new UnsupportedOperationException("VideoGenerator doesn't work with resId");
    }

    /**
     * Wraps a video file on disk without decoding it
     *
     * @param fileUri — path to the video file
     * @return Video content pointing to the file
     */
    @Nullable
    @Override
    public CacheableVideo generate(String fileUri, ContentLoadTask<CacheableVideo> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        // No existence check: the content points at fileUri even when nothing is there.
        return new CacheableVideo(fileUri, task.getKey());
    }

}
