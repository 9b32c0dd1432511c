/*
 * Binds the shared loader to one calling context. It obtains ImageLoaderInner through the
 * application context and remembers the caller's context hash code, which loadContent stamps on
 * every task before forwarding it. Every loadImage overload ends in loadContent, building its task
 * through LoadTaskFactory. The resource-id overloads first turn the id into a URI and put the
 * Resources into the options. Cache clearing, view freeing and view restoring pass the same hash
 * code to the inner loader.
 */
package com.fenteren.imageControl;

import android.content.Context;
import android.content.res.Resources;

import org.jetbrains.annotations.NotNull;

class ImageLoaderWrapper extends ImageLoader {
	private ImageLoaderInner imageLoader;
	
	private int contextHashCode;
	
	private LoadTaskFactory mFactory;
	
	public ImageLoaderWrapper(Context context) {
		// Passing the application context means the shared loader never receives the caller's own
		// context; only its hash code is kept below.
		imageLoader = ImageLoaderInner.getInstance(context.getApplicationContext());
		// This value tags tasks and is passed with clearMemoryCache, restoreImageViews,
		// freeImageView and restoreImageView.
		contextHashCode = context.hashCode();
		
		mFactory = LoadTaskFactory.getInstance();
	}

	@Override
	public void setCache(@NotNull ContentLruCache cache) {
		// The @NotNull annotation is not checked at run time, so null is rejected explicitly with
		// IllegalArgumentException.
		if( cache == null) {
			throw new IllegalArgumentException();
		}
		
		imageLoader.setCache(cache);
	}

	@Override
	public void loadImage(String uri, OnImageLoadedListener listener) {
		loadImage(uri, listener, null);
	}

	@Override
	public void loadImage(String uri, OnImageLoadedListener listener,
			DisplayImageOptions options) {
		ContentLoadTask<CacheableBitmapDrawable> content = mFactory.createImageLoadTask(uri, listener, options);
		loadContent(content);
	}

	@Override
	public void loadImage(String uri, CacheableView<CacheableBitmapDrawable> imageView) {
		ContentLoadTask<CacheableBitmapDrawable> cl  = mFactory.createImageLoadTask(uri, imageView);
		loadContent(cl);
	}

	@Override
	public void loadImage(String uri, 
								CacheableView<CacheableBitmapDrawable> imageView,
								OnImageLoadedListener listener) {
		loadContent(mFactory.createImageLoadTask(uri, imageView,listener));
	}

	@Override
	public void loadImage(String uri,
			CacheableView<CacheableBitmapDrawable> imageView,
			DisplayImageOptions options) {
		loadContent(mFactory.createImageLoadTask(uri, imageView, options));
	}

	@Override
	public void loadImage(String uri,
			CacheableView<CacheableBitmapDrawable> imageView,
			DisplayImageOptions options, OnImageLoadedListener listener) {
		loadContent(mFactory.createImageLoadTask(uri, imageView, listener, options));

	}

	@Override
	public void loadImage(Resources res, int resId,
			CacheableView<CacheableBitmapDrawable> imageView) {
		// A new options object per call carries the Resources needed to decode the resource id.
		DisplayImageOptions options = DisplayImageOptions.createSimple();
		options.setResources(res);
		
		loadImage(Utils.getResourceUri(resId), imageView, options);
	}

	@Override
	public void loadImage(Resources res, int resId,
			CacheableView<CacheableBitmapDrawable> imageView, OnImageLoadedListener listener) {
		DisplayImageOptions options = DisplayImageOptions.createSimple();
		options.setResources(res);
		loadImage(Utils.getResourceUri(resId), imageView, options, listener);
	}

	@Override
	public void loadImage(Resources res, int resId,
			CacheableView<CacheableBitmapDrawable> imageView, DisplayImageOptions options) {
		// Writes the Resources into the caller's options object, so options must not be null and
		// the change is visible to the caller.
		options.setResources(res);
		loadImage(Utils.getResourceUri(resId), imageView, options);
	}

	@Override
	public void loadImage(Resources res, int resId,
			CacheableView<CacheableBitmapDrawable> imageView, DisplayImageOptions options,
			OnImageLoadedListener listener) {
		options.setResources(res);
		loadImage(Utils.getResourceUri(resId), imageView, options, listener);
	}

	@Override
	public void loadImageFromAssets(Resources res, String id,
			CacheableView<CacheableBitmapDrawable> imageView) {
		DisplayImageOptions options = DisplayImageOptions.createSimple();
		options.setResources(res);
		// The id is used unchanged as the URI, with the assets flag set on the options.
		options.setFromAssets(true);
		
		loadImage(id, imageView, options);
	}
	
	@Override
	public <T extends CacheableContent> void loadContentFromAssets(
			Resources res, ContentLoadTask<T> loadTask) {
		
		DisplayImageOptions options = loadTask.obtainOptions();
		options.setResources(res);
		options.setFromAssets(true);
		
		loadContent( loadTask );		
	}

    @Override
    public <T extends CacheableContent> void loadContent(ContentLoadTask<T> loadTask) {
        // The tag is set before forwarding, so the inner loader only ever receives tasks already
        // marked with this wrapper's context.
        loadTask.setActivityHashCode(contextHashCode);
        imageLoader.loadContent(loadTask);
    }

    @Override
	public <T extends CacheableContent> void cancel(CacheableView<T> imageView) {
    	// Not scoped by the context hash code; the view goes straight to the inner loader.
    	imageLoader.cancel(imageView);
	}

	@Override
	public void clearMemoryCache() {
		imageLoader.clearMemoryCache(contextHashCode);
	}

	@Override
	public void restoreImageViews() {
		imageLoader.restoreImageViews(contextHashCode);
	}

	@Override
	public void saveImage(String uri, String pathToSavingFile,
			OnImageSavedListener listener) {
		imageLoader.saveImage( uri, pathToSavingFile, listener );
	}

    @Override
    public <T extends CacheableContent> void freeImageView(@NotNull CacheableView<T> imageView) {
        if (imageView == null) {
            throw new IllegalArgumentException();
        }
        
        imageLoader.freeImageView(contextHashCode, imageView);
    }

    @Override
	public <T extends CacheableContent> void restoreImageView(@NotNull CacheableView<T> imageView) {
		if (imageView == null) {
			throw new IllegalArgumentException();
        }
		
		imageLoader.restoreImageView(contextHashCode, imageView);
	}

	@Override
	public void track(@NotNull String url) {
		if(url == null) {
			throw new IllegalArgumentException();
		}
		
        imageLoader.track(url);		
	}
}
