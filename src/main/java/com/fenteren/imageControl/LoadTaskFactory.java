/*
 * Builds ContentLoadTask instances for bitmap drawables, one method for each combination of URI,
 * target view, listener and options. Every method sets the shared DefaultContentGenerator, so each
 * task decodes and edits bitmaps the same way. Settings a method does not take stay at the
 * builder's defaults. The factory holds no state and is handed out as a lazily created shared
 * instance.
 */
package com.fenteren.imageControl;

public class LoadTaskFactory {
    private static LoadTaskFactory sInstance = null;
    private static final Object LOCK = new Object();

    /**
     * Double-checked creation: the inner null check keeps two racing threads from building two
     * factories.
     */
    public static LoadTaskFactory getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new LoadTaskFactory();
                }
            }
        }

        return sInstance;
    }

    /**
     * View-less task; the result reaches the caller only through the listener.
     */
    public ContentLoadTask<CacheableBitmapDrawable> createImageLoadTask(String uri,
                                                                        ImageLoader.OnImageLoadedListener onImageLoadedListener,
                                                                        DisplayImageOptions options) {
        return new ContentLoadTask.Builder<CacheableBitmapDrawable>()
                .setUri(uri)
                .setListener(onImageLoadedListener)
                .setOptions(options)
                .setContentGenerator(DefaultContentGenerator.getInstance())
                .build();
    }

    /**
     * Task bound to a view, with a listener and no options.
     */
    public ContentLoadTask<CacheableBitmapDrawable> createImageLoadTask(String uri,
                                                                        CacheableView<CacheableBitmapDrawable> imageView,
                                                                        ImageLoader.OnImageLoadedListener onImageLoadedListener) {
        return new ContentLoadTask.Builder<CacheableBitmapDrawable>()
                .setUri(uri)
                .setView(imageView)
                .setContentGenerator(DefaultContentGenerator.getInstance())
                .setListener(onImageLoadedListener)
                .build();
    }

    /**
     * The simplest view task: no listener and no options.
     */
    public ContentLoadTask<CacheableBitmapDrawable> createImageLoadTask(String uri,
                                                                        CacheableView<CacheableBitmapDrawable> imageView) {
        return new ContentLoadTask.Builder<CacheableBitmapDrawable>()
                .setUri(uri)
                .setView(imageView)
                .setContentGenerator(DefaultContentGenerator.getInstance())
                .build();
    }

    /**
     * View task with display options but no listener.
     */
    public ContentLoadTask<CacheableBitmapDrawable> createImageLoadTask(String uri,
                                                                        CacheableView<CacheableBitmapDrawable> imageView,
                                                                        DisplayImageOptions options) {
        return new ContentLoadTask.Builder<CacheableBitmapDrawable>()
                .setUri(uri)
                .setView(imageView)
                .setContentGenerator(DefaultContentGenerator.getInstance())
                .setOptions(options)
                .build();
    }

    /**
     * View task with both a listener and options set.
     */
    public ContentLoadTask<CacheableBitmapDrawable> createImageLoadTask(String uri,
                                                                        CacheableView<CacheableBitmapDrawable> imageView,
                                                                        ImageLoader.OnImageLoadedListener onImageLoadedListener,
                                                                        DisplayImageOptions options) {
        return new ContentLoadTask.Builder<CacheableBitmapDrawable>()
                .setUri(uri)
                .setView(imageView)
                .setContentGenerator(DefaultContentGenerator.getInstance())
                .setListener(onImageLoadedListener)
                .setOptions(options)
                .build();
    }

    /**
     * Same result as the first overload, but it accepts any bitmap-drawable content listener. A
     * call passing an OnImageLoadedListener resolves to the first overload, which is more
     * specific.
     */
    public ContentLoadTask<CacheableBitmapDrawable> createImageLoadTask(String uri,
                                                                        ImageLoader.OnContentLoadedListener<CacheableBitmapDrawable> listener,
                                                                        DisplayImageOptions options) {
        ContentLoadTask.Builder<CacheableBitmapDrawable> builder = new ContentLoadTask.Builder<CacheableBitmapDrawable>();
        builder.setUri(uri);
        builder.setListener(listener);
        builder.setOptions(options);
        builder.setContentGenerator(DefaultContentGenerator.getInstance());
        return builder.build();
    }
}
