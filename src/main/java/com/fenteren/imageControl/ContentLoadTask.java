/*
 * Describes one request to load content (an image or video) into a view, with its uri, display
 * options, completion and progress listeners and the generator that produces the content.
 * Instances are made only through the nested Builder, which rejects a missing generator and can be
 * seeded from an existing task to derive a changed copy. Besides the fixed request data, the task
 * holds mutable flags set during loading: an attempt counter, a stub-image flag, a restore flag
 * and an activity hash. Equality and hashing use only the uri and the view that is still
 * reachable, so two requests for the same uri into the same view match.
 */
package com.fenteren.imageControl;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

/**
 * контейнер обьъект с соответствующим {@link com.fenteren.imageControl.CacheableView},
 * с настройками {@link com.fenteren.imageControl.DisplayImageOptions},
 * адрес uri, колбэк, алгоритм для генерации показываемого контента
 *
 */
public class ContentLoadTask<T extends CacheableContent> {
    /**
     * Held weakly so a pending task does not keep its view alive; once the view is collected, the
     * getters treat the task as having no view.
     */
    private final WeakReference<CacheableView<T>> mCacheableView;
    private final String mUri;
    /**
     * Not final because obtainOptions fills it in lazily when no options were given.
     */
    private DisplayImageOptions mOptions;
    private final ImageLoader.OnContentLoadedListener<T> mListener;
    private final ContentGenerator<T> mContentGenerator;
    private final ProgressListener mProgressListener;
    /**
     * Starts at zero and only grows through increaseAttempts; nothing here resets it.
     */
    private int mAttempts = 0;
    private boolean isStubImage = false;
    private boolean isCachedInMemory = true;
    private boolean mIsFromRestore = false;
    private int mActivityHashCode;
    private Type mType;

    ContentLoadTask(Builder<T> builder){
        this.mCacheableView = builder.mImageView;
        this.mUri = builder.mUri;
        this.mOptions = builder.mOptions;
        this.mListener = builder.mListener;
        this.mContentGenerator = builder.mContentGenerator;
        this.mProgressListener = builder.mProgressListener;
        this.isCachedInMemory = builder.mIsCachedImMemory;
        this.mType = builder.mType;
    }

    public WeakReference<CacheableView<T>> getReferenceCacheableView(){
        return mCacheableView;
    }

    public CacheableView<T> getCacheableView(){
        // Returns null both when no view was ever set and when the view has been garbage
        // collected.
        return mCacheableView == null ? null : mCacheableView.get();
    }

    public boolean hasCacheableView(){
        // True only while the view is still strongly reachable elsewhere; the result can change
        // between calls as the collector runs.
        return mCacheableView != null && mCacheableView.get() != null;
    }

    public String getUri(){
        return mUri;
    }

    public DisplayImageOptions getOptions(){
        return mOptions;
    }

    public DisplayImageOptions obtainOptions(){
        // Creates default options at most once and stores them, so later calls and
        // getCacheNameGenerator see the same object.
        if (mOptions == null)
            mOptions = DisplayImageOptions.createSimple();

        return mOptions;
    }

    public ImageLoader.OnContentLoadedListener getListener(){
        return mListener;
    }

    public void increaseAttempts(){
        mAttempts++;
    }

    public int getAttempts(){
        return mAttempts;
    }

    void setActivityHashCode(int hash){
        mActivityHashCode = hash;
    }

    int getActivityHashCode(){
        return mActivityHashCode;
    }

    public boolean isStubImage(){
        return isStubImage;
    }

    public void setIsStubImage(boolean isStubImage){
        this.isStubImage = isStubImage;
    }

    public boolean isFromRestore() {
        return mIsFromRestore;
    }

    public void setFromRestore(boolean isFromRestore) {
        this.mIsFromRestore = isFromRestore;
    }

    public ContentGenerator<T> getContentGenerator(){
        return mContentGenerator;
    }

    public String getKey(){
        // The key depends on the options' name generator; before options exist this passes a null
        // generator.
        return ContentLruCache.transformUrlForDiskCacheKey(getUri(), getCacheNameGenerator());
    }

    public ProgressListener getProgressListener(){
        return mProgressListener;
    }

    public CacheNameGenerator getCacheNameGenerator(){
        // Returns null when no options are set, without creating defaults as obtainOptions does.
        return mOptions == null ? null : mOptions.getCacheNameGenerator();
    }

    public boolean isCachedInMemory(){
        return isCachedInMemory;
    }

    public Type getType(){
        return mType;
    }

    /**
     * Билдер {@link ContentLoadTask}, который инкапсулирует его состояние
     *
     */
    public static class Builder<T extends CacheableContent> {
        private WeakReference<CacheableView<T>> mImageView;
        private String mUri;
        private DisplayImageOptions mOptions;
        private ImageLoader.OnContentLoadedListener<T> mListener;
        private ContentGenerator<T> mContentGenerator;
        private ProgressListener mProgressListener;
        /**
         * Defaults mean a task is cached in memory and treated as an image unless the builder says
         * otherwise.
         */
        private boolean mIsCachedImMemory = true;
        private Type mType = Type.IMAGE;

        public Builder(){}

        /**
         * Copies the view reference, uri, options, listener, generator and type; the progress
         * listener is not copied and the in-memory flag returns to its default of true.
         */
        public Builder(ContentLoadTask<T> cloneObj){
            mImageView = cloneObj.mCacheableView;
            mUri = cloneObj.mUri;
            mOptions = cloneObj.mOptions;
            mListener = cloneObj.mListener;
            mContentGenerator = cloneObj.mContentGenerator;
            mType = cloneObj.mType;
        }

        public Builder<T> setView(CacheableView<T> view){
            // Wraps the view in a fresh weak reference; passing null yields a reference whose get
            // returns null.
            this.mImageView = new WeakReference<CacheableView<T>>(view);
            return this;
        }

        public Builder<T> setUri(String uri){
            mUri = uri;
            return this;
        }

        public Builder<T> setOptions(DisplayImageOptions opt){
            mOptions = opt;
            return this;
        }

        public Builder<T> setListener(ImageLoader.OnContentLoadedListener<T> listener){
            mListener = listener;
            return this;
        }

        public Builder<T> setContentGenerator(@NotNull ContentGenerator<T> contentGenerator){
            // A null generator is rejected at once here, in addition to the check in build.
            if(contentGenerator == null) throw new IllegalArgumentException(
                    String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "contentGenerator",
                            "com/fenteren/imageControl/ContentLoadTask$Builder",
                            "setContentGenerator")
            );

            mContentGenerator = contentGenerator;
            return this;
        }

        public Builder<T> setProgressListener(ProgressListener progressListener){
            mProgressListener = progressListener;
            return this;
        }

        public Builder<T> setCachedInMemory(boolean isCachedImMemory){
            mIsCachedImMemory = isCachedImMemory;
            return this;
        }

        public Builder<T> setType(Type type){
            mType = type;
            return this;
        }

        public ContentLoadTask<T> build(){
            // The generator is the only required field; uri, view and options may all be left
            // null.
            if(mContentGenerator == null)
                throw new IllegalArgumentException("You should set ContentGenerator");

            return new ContentLoadTask<T>(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Listener, options, generator, type and flags are ignored, so tasks differing only in
        // those are equal.
        if(o != null && o instanceof ContentLoadTask) {
            ContentLoadTask other = (ContentLoadTask)o;
            boolean isImageViewEquals = false;

            // Views count as equal when both are present and equal, or when both are absent or
            // collected; a present view never matches an absent one.
            if (mCacheableView != null && mCacheableView.get() != null){
                if(other.mCacheableView != null && other.mCacheableView.get() != null)
                    isImageViewEquals = mCacheableView.get().equals(other.mCacheableView.get());
                else
                    isImageViewEquals = false;
            } else {
                if(other.mCacheableView != null && other.mCacheableView.get() != null)
                    isImageViewEquals = false;
                else
                    isImageViewEquals = true;
            }
            // Null uris match each other, so two tasks with no uri and no view are equal.
            result = ((this.mUri == null) ? (other.mUri == null) : this.mUri.equals(other.mUri)) && isImageViewEquals;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Example: with no live view and a null uri, the result is 31 * 17 + 0 = 527, then 31 *
        // 527 + 0 = 16337.
        result = 31 * result + ((mCacheableView != null && mCacheableView.get() != null ? mCacheableView.get().hashCode() : 0));
        result = 31 * result + ((mUri != null) ? mUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Output starts with the fixed label "ImageLoadTask" and shows the uri, the restore flag
        // and the referenced view.
        return "ImageLoadTask: {uri : \"" + mUri  + "\", " +
                "isFromRestore: " + mIsFromRestore +  ", " +
                "imageView : " + (mCacheableView != null ? mCacheableView.get() : new StringBuilder().append((Object) null).append("}").toString());
    }

    /**
     * Selects between image and video loading; the builder defaults to IMAGE.
     */
    public enum Type {
        IMAGE,
        VIDEO
    }

}
