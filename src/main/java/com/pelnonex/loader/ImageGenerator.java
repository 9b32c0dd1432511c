/*
 * Adapts the library's DefaultContentGenerator so that bitmap images come out as
 * CacheableComposeContent. Each overload wraps the incoming task in a LoadTaskConverter typed for
 * CacheableBitmapDrawable. It hands the stream, resource id or file path to the default generator
 * and wraps the returned drawable, with the task's uri and key, in CacheableBitmapContent. The
 * private constructor and getInstance make every caller share one instance.
 */
package com.pelnonex.loader;

import android.content.res.Resources;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;
import com.fenteren.imageControl.DefaultContentGenerator;
import com.fenteren.imageControl.LoadTaskConverter;
import com.pelnonex.view.content.CacheableBitmapContent;
import com.pelnonex.view.content.CacheableComposeContent;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class ImageGenerator implements ContentGenerator<CacheableComposeContent> {

    /**
     * Private, so instances only come from getInstance.
     */
    private ImageGenerator() {
    }

    private static ImageGenerator sInstance;
    private static final Object LOCK = new Object();

    public static ImageGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new ImageGenerator();
                }
            }
        }
        return sInstance;
    }

    /**
     * Set when the single ImageGenerator is built, so every call delegates to the same default
     * generator.
     */
    private DefaultContentGenerator mDefaultImageGenerator = DefaultContentGenerator.getInstance();

    @Nullable
    @Override
    public CacheableComposeContent generate(InputStream inputStream, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        // The default generator's signature expects a task for CacheableBitmapDrawable, so this
        // converter presents the compose-content task in that form.
        LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent> loadTask = new LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent>(task);
        CacheableBitmapDrawable drawable = mDefaultImageGenerator.generate(inputStream, loadTask, res, recyclePolicy);
        // The wrapper is built from whatever drawable the default generator returns, so this
        // overload never returns null itself.
        return new CacheableBitmapContent(task.getUri(), task.getKey(), drawable);
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int resId, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) {
        LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent> loadTask = new LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent>(task);
        // Same delegation as the stream overload, here decoding from a resource id.
        CacheableBitmapDrawable drawable = mDefaultImageGenerator.generate(resId, loadTask, res, recyclePolicy);
        return new CacheableBitmapContent(task.getUri(), task.getKey(), drawable);
    }

    /**
     * Generate result from image file on disk
     *
     * @param fileUri — path to the image file
     * @return Result content wrapping the decoded drawable
     * @throws IOException if some I/O exception occurs during image reading
     */
    @Nullable
    @Override
    public CacheableComposeContent generate(String fileUri, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent> loadTask = new LoadTaskConverter<CacheableBitmapDrawable, CacheableComposeContent>(task);
        // Same delegation, here letting the default generator read the file at fileUri.
        CacheableBitmapDrawable drawable = mDefaultImageGenerator.generate(fileUri, loadTask, res, recyclePolicy);
        return new CacheableBitmapContent(task.getUri(), task.getKey(), drawable);

    }

}
