/*
 * Public entry point for loading images and other cacheable content into views, with listener
 * contracts for load and save callbacks. getInstance returns the shared ImageLoaderInner directly.
 * getWrappedInstance returns a new ImageLoaderWrapper that tags each task with the calling
 * context, so cache clearing and view restoring can be tied to that context. The loadImage
 * overloads differ only in which of a URI or resource id, target view, options and listener they
 * take.
 */
package com.fenteren.imageControl;

import android.content.Context;
import android.content.res.Resources;

import org.jetbrains.annotations.NotNull;

public abstract class ImageLoader {
    /**
     * Returns ImageLoaderInner.getInstance(context) as is, without the per-context tagging the
     * wrapper adds.
     */
    public static ImageLoader getInstance(Context context) {
        return ImageLoaderInner.getInstance(context);
    }

    /**
     * Creates a new wrapper on every call. The context's hash code is captured once at
     * construction, so reuse one wrapper per context.
     */
    public static ImageLoader getWrappedInstance(Context context) {
        return new ImageLoaderWrapper(context);
    }


    public abstract void setCache(@NotNull ContentLruCache cache);

    public abstract void loadImage(String uri, 
    												OnImageLoadedListener listener, 
    												DisplayImageOptions options);

    public abstract void loadImage(String uri, OnImageLoadedListener listener);
    
    public abstract void loadImage(String uri, CacheableView<CacheableBitmapDrawable> imageView);

    public abstract void loadImage(String uri, 
    												CacheableView<CacheableBitmapDrawable> imageView, 
    												OnImageLoadedListener listener);

    public abstract void loadImage(String uri, 
    												CacheableView<CacheableBitmapDrawable> imageView, 
    												DisplayImageOptions options);

    public abstract void loadImage(String uri, 
    												CacheableView<CacheableBitmapDrawable> imageView, 
    												DisplayImageOptions options, 
    												OnImageLoadedListener listener);

    public abstract void loadImage(Resources res, 
            										int resId, 
            										CacheableView<CacheableBitmapDrawable> imageView);

    public abstract void loadImage(Resources res, 
    												int resId, 
    												CacheableView<CacheableBitmapDrawable> imageView, 
    												OnImageLoadedListener listener);

    public abstract void loadImage(Resources res, 
    												int resId, 
    												CacheableView<CacheableBitmapDrawable> imageView, 
    												DisplayImageOptions options);

    public abstract void loadImage(Resources res, 
    												int resId, 
    												CacheableView<CacheableBitmapDrawable> imageView, 
    												DisplayImageOptions options, 
    												OnImageLoadedListener listener);


    public abstract void loadImageFromAssets(Resources res, 
            														String id, 
            														CacheableView<CacheableBitmapDrawable> imageView);
    
    /**
     * Loads any cacheable content type for the task, reading from the application's assets through
     * res.
     */
    public abstract <T extends CacheableContent> void loadContentFromAssets (Resources res, ContentLoadTask<T> loadTask);

    /**
     * Generic path that every image overload of the wrapper ends in.
     */
    public abstract <T extends CacheableContent> void loadContent(ContentLoadTask<T> loadTask);

    public abstract <T extends CacheableContent> void cancel(CacheableView<T> imageView);

    public abstract void clearMemoryCache();

    public abstract void restoreImageViews();

    public abstract void saveImage(String uri, String pathToSavingFile, OnImageSavedListener listener);

    public abstract <T extends CacheableContent> void freeImageView(@NotNull CacheableView<T> imageView);
    
    public abstract <T extends CacheableContent> void restoreImageView(@NotNull CacheableView<T> imageView);
    
    public abstract void track(@NotNull String uri);

    /**
     * No-op implementation of every callback, so a listener overrides only what it needs.
     */
    public abstract static class SimpleOnImageLoadedListener implements ImageLoader.OnImageLoadedListener {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onImageLoaded(CacheableBitmapDrawable drawable) {
        }

        @Override
        public void doInBackground(CacheableBitmapDrawable drawable) {
        }
    }
    
    /**
     * Listener type fixed to bitmap drawables, used by the image overloads.
     */
    public interface OnImageLoadedListener extends OnContentLoadedListener<CacheableBitmapDrawable> {
    }
    
    public interface OnContentLoadedListener<T extends CacheableContent> {
        /**
         * Вызывается перед тем, как начинается загрузка изображения
         */
        void onPreExecute();

        /**
         * Вызывается после загрузки изображения
         */
        void doInBackground(T drawable);

        void onImageLoaded(T drawable);
    }

    /**
     * Generic counterpart of SimpleOnImageLoadedListener for any cacheable content type.
     */
    public abstract static class SimpleOnContentLoadedListener<T extends CacheableContent> implements OnContentLoadedListener<T> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onImageLoaded(T drawable) {
        }

        @Override
        public void doInBackground(T drawable) {
        }
    }


    public interface OnImageSavedListener {
        void onPreExecute();
        void doInBackgroundAfterSave();
        void onImageSaved(boolean isSaved);
    }
}
