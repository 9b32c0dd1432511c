/*
 * Deprecated load task for bitmap drawables that keeps its own URI, options and listener and
 * overrides the base accessors to return them. It also holds a weak reference to a target image
 * view. Instances are created only through the nested Builder. Equality and hashing combine the
 * URI with the referenced view, so two tasks for the same URI and the same live view compare
 * equal.
 */
package com.fenteren.imageControl;

import java.lang.ref.WeakReference;

@Deprecated()
public class ImageLoadTask extends ContentLoadTask<CacheableBitmapDrawable> {
    /**
     * Weak so a pending task does not keep the view alive; the referent may turn null at any time.
     */
    private final WeakReference<CacheableImageView> mImageView;
    private final String mUri;
    private final DisplayImageOptions mOptions;
    private final ImageLoader.OnImageLoadedListener mListener;
    private boolean mIsFromRestore = false;


    private ImageLoadTask(Builder builder) {
        super(builder);

        mImageView = builder.mImageView;
        mUri = builder.mUri;
        mOptions = builder.mOptions;
        mListener = builder.mListener;
    }


    public WeakReference<CacheableImageView> getReferenceImageView() {
        return mImageView;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public DisplayImageOptions getOptions() {
        return mOptions;
    }

    @Override
    public ImageLoader.OnImageLoadedListener getListener() {
        return mListener;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null && obj instanceof ImageLoadTask) {
            final ImageLoadTask t = (ImageLoadTask) obj;

            // Views match when both references point to equal live views, or when neither side has
            // a live view. A live view never matches a cleared or missing one.
            boolean isImageViewEquals = false;
            if (mImageView != null && mImageView.get() != null) {
                if (t.mImageView != null && t.mImageView.get() != null) {
                    isImageViewEquals = mImageView.get().equals(t.mImageView.get());
                }
            } else if (t.mImageView == null || t.mImageView.get() == null) {
                isImageViewEquals = true;
            }


            // The URI comparison is null-safe: two null URIs are equal.
            final boolean isUriEquals = mUri == null ? t.mUri == null : mUri.equals(t.mUri);

            result = isUriEquals && isImageViewEquals;
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = 17;

        // A cleared reference contributes 0, the same as a missing one, which keeps the hash
        // consistent with equals treating both alike.
        result = 31 * result + (mImageView != null && mImageView.get() != null ? mImageView.get().hashCode() : 0);
        result = 31 * result + ((mUri != null) ? mUri.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return "ImageLoadTask: {" +
                "uri : \"" + mUri + "\", " +
                "isFromRestore: " + mIsFromRestore + ", " +
                "imageView : " + ((mImageView != null) ? mImageView.get() : null) +
                "}";
    }

    public static class Builder extends ContentLoadTask.Builder<CacheableBitmapDrawable> {
        private WeakReference<CacheableImageView> mImageView;
        private String mUri;
        private DisplayImageOptions mOptions;
        private ImageLoader.OnImageLoadedListener mListener;


        public Builder() {
        }

        /**
         * Copies only the four fields declared in this class; nothing is passed to the base
         * builder.
         */
        public Builder(ImageLoadTask task) {
            mImageView = task.mImageView;
            mUri = task.mUri;
            mOptions = task.mOptions;
            mListener = task.mListener;
        }


        public Builder setImageView(CacheableImageView imageView) {
            mImageView = new WeakReference<CacheableImageView>(imageView);
            return this;
        }

        /**
         * Only forwards to the base builder and leaves mImageView unset, so equals and hashCode of
         * the built task see a view only if setImageView was called. It returns the base builder
         * type, so chained calls after it lose this Builder's methods.
         */
        @Override
        public ContentLoadTask.Builder<CacheableBitmapDrawable> setView(CacheableView<CacheableBitmapDrawable> imageView) {
            return super.setView(imageView);
        }

        @Override
        public Builder setUri(String uri) {
            mUri = uri;
            return this;
        }

        @Override
        public Builder setOptions(DisplayImageOptions options) {
            mOptions = options;
            return this;
        }

        public Builder setListener(ImageLoader.OnImageLoadedListener listener) {
            mListener = listener;
            return this;
        }


        @Override
        public ImageLoadTask build() {
            return new ImageLoadTask(this);
        }
    }
}
