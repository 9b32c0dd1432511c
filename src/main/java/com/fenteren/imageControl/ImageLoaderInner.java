/*
 * Loads bitmaps and other cacheable content into views or listeners from Android resources,
 * assets, content providers or URLs, through one shared ContentLruCache that setCache must install
 * once before any call that runs checkCache. loadContent works on the main thread, reposting
 * itself there when needed: it registers the task, serves a memory-cache hit at once, and
 * otherwise shows an optional stub and starts an AsyncLoadTask on an eight-thread pool whose
 * result reaches finishTask, which requires the main thread. Tasks are tracked per view hash code
 * in mTasks and as a set in mAllTasks; a task missing from mAllTasks counts as cancelled, and its
 * late result is dropped. For each activity hash code, finishTask records which task filled each
 * view, so clearMemoryCache(int) can blank other activities' views and restoreImageViews(int) can
 * reload them. An out-of-memory error trims the cache and schedules a delayed retry until the
 * task's attempt count reaches three.
 */
package com.fenteren.imageControl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jetbrains.annotations.NotNull;

/**
 * Singleton ImageLoader. Most bookkeeping runs on the main thread, because loadContent reposts
 * itself there and finishTask and the clear and restore methods check for it; background tasks
 * only read mAllTasks through contains.
 */
class ImageLoaderInner extends ImageLoader {

    private static final String TAG = "whp.ImageLoader";

    private static final boolean DEBUG = false;

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static ImageLoaderInner mInstance;

    /**
     * Holds the application context that getInstance passes in; it is used for the ContentResolver
     * in getContent.
     */
    private final Context mContext;
    /**
     * Set once by setCache; checkCache throws while it is null.
     */
    private ContentLruCache mBitmapLruCache;
    /**
     * Maps a view's hashCode to the latest task for that view; addTask cancels the previous entry
     * before putting the new one.
     */
    private Map<Integer, ContentLoadTask<? extends CacheableContent>> mTasks = new HashMap<Integer, ContentLoadTask<? extends CacheableContent>>();
    /**
     * Every live task. Membership is the cancellation flag: finishTask, both background tasks and
     * ProgressNotifier ignore a task that is no longer here.
     */
    private Set<ContentLoadTask<? extends CacheableContent>> mAllTasks = new HashSet<ContentLoadTask<? extends CacheableContent>>();
    /**
     * Background loads still running, so cancelTask can find and cancel them; entries leave in
     * onPostExecute or onCancelled.
     */
    private Map<ContentLoadTask<? extends CacheableContent>, AsyncLoadTask> mAsyncLoadTasks = new HashMap<ContentLoadTask<? extends CacheableContent>, AsyncLoadTask>();
    /**
     * Shared by load, stub and save tasks, so at most eight of them run at the same time.
     */
    private Executor mExecutor = Executors.newFixedThreadPool(8);
    /**
     * Activity hash code to the views that activity had filled; entries are created in finishTask
     * and dropped in clearMemoryCache(int) once no live view is left.
     */
    private Map<Integer, RestoreInformation> mRestoreInformation = new HashMap<Integer, RestoreInformation>();
    private Map<Integer, String> mLoadedUrls = new HashMap<Integer, String>();
    /**
     * Bound to the main looper; used to repost loadContent and to run out-of-memory cleanup,
     * retries and progress callbacks on the main thread.
     */
    private Handler mMainThreadHandler;
    private Profiler mProfiler = new Profiler();
    private LoadTaskFactory mFactory;
    /**
     * URIs registered through track(); they only add log lines at each stage of a load.
     */
    private Set<String> imagesToTrack = new HashSet<String>();

    /**
     * startAsyncLoadTask refuses to start a task whose attempt count has reached this value.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Retry delay per attempt in milliseconds: a task at two attempts is retried after 2 * 300 =
     * 600 ms.
     */
    private static final int DELAY_GC = 300;


    private ImageLoaderInner(Context context) {
        mContext = context;
        // The handler uses the looper of the context it is given, which getInstance sets to the
        // application context.
        mMainThreadHandler = new Handler(context.getMainLooper());
        mFactory = LoadTaskFactory.getInstance();
    }

    /**
     * Double-checked creation under a lock on ImageLoader.class; the context passed on later calls
     * is ignored.
     */
    public static ImageLoaderInner getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ImageLoader.class) {
                if (mInstance == null) {
                    mInstance = new ImageLoaderInner(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }


    /**
     * The cache can be set only once; a second call throws IllegalStateException even when it
     * passes the same cache.
     */
    @Override
    public void setCache(ContentLruCache cache) {

        if (mBitmapLruCache != null) {
            throw new IllegalStateException("Bitmap cache already set");
        }


        mBitmapLruCache = cache;
    }

    /////////////////////////////load by resource/////////////////////////////

    @Override
    public void loadImage(Resources res, int imageResourceId, CacheableView<CacheableBitmapDrawable> imageView) {
        // The options built here, with the Resources set on them, go into the load task below.
        checkCache();
        DisplayImageOptions options = DisplayImageOptions.createSimple();
        // Because these options carry Resources, getContent skips the cache lookup and goes
        // straight to decoding the resource id through put(id, task).
        options.setResources(res);
        // The resource id is turned into the URI form that getContent dispatches on and maps back
        // to an id with getResourceIdByUri.
        loadContent(mFactory.createImageLoadTask(Utils.getResourceUri(imageResourceId), imageView, options));
    }

    @Override
    public void loadImage(Resources res, int imageResourceId, CacheableView<CacheableBitmapDrawable> imageView, OnImageLoadedListener listener) {
        // Overloads that take a listener together with a view, as well as the asset loaders,
        // throw; callers use the options variants or build their own task for loadContent.
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadImage(Resources res, int imageResourceId, CacheableView<CacheableBitmapDrawable> imageView, DisplayImageOptions options) {
        checkCache();
        options.setResources(res);
        loadContent(mFactory.createImageLoadTask(Utils.getResourceUri(imageResourceId), imageView, options));
    }

    @Override
    public void loadImage(Resources res, int imageResourceId, CacheableView<CacheableBitmapDrawable> imageView, DisplayImageOptions options, OnImageLoadedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadImageFromAssets(Resources res, String path, CacheableView<CacheableBitmapDrawable> imageView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends CacheableContent> void loadContentFromAssets(Resources res, ContentLoadTask<T> task) {
        throw new UnsupportedOperationException();
    }


    /////////////////////////////load by uri/////////////////////////////


    @Override
    public void loadImage(String url, final OnImageLoadedListener listener) {
        checkCache();
        // Delegates with null options, so getContent treats the load as a plain cache lookup
        // followed by a URI fetch.
        loadImage(url, listener, null);
    }

    @Override
    public void loadImage(String url, final OnImageLoadedListener listener, DisplayImageOptions options) {
        checkCache();

        loadContent(mFactory.createImageLoadTask(url, listener, options));
    }

    @Override
    public void loadImage(String url, CacheableView<CacheableBitmapDrawable> imageView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadImage(String url, CacheableView<CacheableBitmapDrawable> imageView, OnImageLoadedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadImage(String url, CacheableView<CacheableBitmapDrawable> imageView,
                          DisplayImageOptions options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void loadImage(final String url, CacheableView<CacheableBitmapDrawable> imageView,
                          DisplayImageOptions options, OnImageLoadedListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * load bitmaps into imageViews.
     * <br><br>Process:
     * <br>1)Try to get bitmap from cache
     * <br>1.1)If they will be successfully received, inflate them into imageView
     * <br>1.2)Try to put stub-image into imageView
     * <br>2)Try to load bitmaps, using image urls from uri (network)
     *
     * @param task Load task provide data needed for bitmap load
     */
    @Override
    public <T extends CacheableContent> void loadContent(ContentLoadTask<T> task) {
        checkCache();

        // Off the main thread the call is posted to the main looper and returns at once, so
        // everything below runs on the main thread and nothing has happened yet when the caller
        // regains control.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadContent(task);
                }
            });
            return;
        }

        // A null URI means the view should be cleared: reset cancels its pending task and shows
        // the stub or no content.
        if (task.getUri() == null) {
            reset(task);
            return;
        }

        if (imagesToTrack.contains(task.getUri())) {
            Log.v(TAG, "loadContent: tracked image: " + task);
        }
        // Registration comes before the cache lookup because finishTask drops results for
        // unregistered tasks, and addTask also cancels any earlier task for the same view.
        addTask(task);
        ContentLruCache bitmapLruCache = mBitmapLruCache;
        T content = bitmapLruCache.getFromMemoryCache(task);
        // A memory hit is delivered synchronously, including the listener callback, before
        // loadContent returns.
        if (content != null) {
            finishTask(task, content);
            return;
        }
        // The stub is shown before the background load starts, and the real content replaces it
        // when finishTask runs.
        setUpStub(task);
        startAsyncLoadTask(task);

    }

    /**
     * Clears the view of a task that has no URI: cancels its pending task, then shows the stub as
     * a separate stub-flagged task, or no content, and removes the view from its activity's
     * restore record so a later restore will not bring back the old image.
     */
    private <T extends CacheableContent> void reset(ContentLoadTask<T> task) {

        WeakReference<CacheableView<T>> referenceCacheableView = task.getReferenceCacheableView();
        DisplayImageOptions options = task.getOptions();

        // Nothing to do when there is no view or the weak reference has been cleared.
        if (referenceCacheableView == null || referenceCacheableView.get() == null) {
            return;
        }

        CacheableView<T> imageView = referenceCacheableView.get();
        cancel(imageView);

        if (options != null && options.getStubImage() != null) {
            String stubUri = Utils.getResourceUri(options.getStubImage());
            // The copy keeps the original task's view, so addTask in the nested loadContent
            // registers the stub task for that same view.
            ContentLoadTask<T> stubTask = new ContentLoadTask.Builder<T>(task).setUri(stubUri).build();
            stubTask.setIsStubImage(true);
            loadContent(stubTask);
        } else {
            imageView.setCacheableContent(null);
        }

        // An activity hash code of 0 means the task belongs to no activity and has no restore
        // record.
        if (task.getActivityHashCode() != 0) {
            RestoreInformation ri = mRestoreInformation.get(task.getActivityHashCode());
            if (ri != null) {
                ri.mTasks.remove(Integer.valueOf(imageView.hashCode()));
            }
        }
    }

    /**
     * @param task
     * @param <T>
     * @return true if this task is already added to be loaded into imageView
     */
    <T extends CacheableContent> boolean contains(ContentLoadTask<T> task) {
        return mAllTasks.contains(task);
    }

    public boolean contains(CacheableImageView imageView) {
        // Uses the same hashCode key that addTask puts for the view.
        return mTasks.containsKey(imageView.hashCode());
    }

    @SuppressWarnings("unchecked")
    <T extends CacheableContent> void removeTask(@NotNull ContentLoadTask<T> task) {
        if (task.getReferenceCacheableView() != null && task.getReferenceCacheableView().get() != null) {
            mTasks.remove(Integer.valueOf(task.getReferenceCacheableView().get().hashCode()));
        }
        mAllTasks.remove(task);
    }

    /**
     * Unmaps the task's view, if it is still alive, and then cancels the task itself.
     */
    public <T extends CacheableContent> void cancel(ContentLoadTask<T> task) {

        WeakReference<CacheableView<T>> referenceCacheableView = task.getReferenceCacheableView();
        if (referenceCacheableView != null && referenceCacheableView.get() != null) {
            mTasks.remove(Integer.valueOf(referenceCacheableView.get().hashCode()));
        }
        cancelTask(task);
    }

    @Override
    public <T extends CacheableContent> void cancel(CacheableView<T> imageView) {
        checkCache();

        // When the view has no task, remove yields null and cancelTask does nothing, since HashMap
        // and HashSet accept null keys.
        ContentLoadTask<?> task = mTasks.remove(imageView.hashCode());
        cancelTask(task);
    }

    /**
     * Add new task to be loaded into imageView
     *
     * @param task
     * @param <T>
     */
    <T extends CacheableContent> void addTask(ContentLoadTask<T> task) {

        WeakReference<CacheableView<T>> referenceCacheableView = task.getReferenceCacheableView();
        if (referenceCacheableView != null) {
            CacheableView<T> imageView = referenceCacheableView.get();
            if (imageView != null) {
                // Cancelling the previous task removes it from mAllTasks and cancels its
                // background load, so its result cannot overwrite this one. Tasks without a live
                // view, such as listener-only loads, go only into mAllTasks.
                cancel(imageView);
                mTasks.put(imageView.hashCode(), task);
            }
        }

        mAllTasks.add(task);
    }


    @Override
    public void clearMemoryCache() {
        checkCache();
        Log.w(TAG, "clearMemoryCache");
 
        // Trims only the cache; views keep whatever content they currently show.
        mBitmapLruCache.trimMemory();
    }

    /**
     * Blanks the views of every activity except the given one, removes entries whose view is gone,
     * drops activities left with no views and marks the rest as cleared so restoreImageViews(int)
     * reloads them, then trims the cache and asks for garbage collection. Main thread only.
     */
    void clearMemoryCache(int activityHashCode) {
        checkCache();
        checkMainThread();

        Log.w(TAG, "clearMemoryCache from activity = " + activityHashCode);

        // Explicit iterators allow removal while looping over both maps.
        for (Iterator<Map.Entry<Integer, RestoreInformation>> it = mRestoreInformation.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, RestoreInformation> item = it.next();
            // The calling activity keeps its images on screen.
            if (item.getKey() == activityHashCode) {
                continue;
            }

            RestoreInformation ri = item.getValue();
            for (Iterator<ContentLoadTask<?>> iterator = ri.mTasks.values().iterator(); iterator.hasNext(); ) {
                ContentLoadTask<?> task = iterator.next();
                if (!task.hasCacheableView()) {
                    iterator.remove();
                    continue;
                }
                if (imagesToTrack.contains(task.getUri())) {
                    Log.v(TAG, "clearMemoryCache: clear tracked img: " + task);
                }
                // Only the view's content is dropped; the task stays in the record so it can be
                // replayed later.
                task.getCacheableView().setCacheableContent(null);
            }

            if (ri.mTasks.isEmpty()) {
                it.remove();
            } else {
                ri.isCleared = true;
            }

        }
        clearMemoryCache();

        // Only a request; the VM may ignore it.
        System.gc();
    }


    @Override
    public void restoreImageViews() {
        // Unsupported; the activity-keyed variant below does the work.
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends CacheableContent> void freeImageView(@NotNull CacheableView<T> imageView) {
        throw new UnsupportedOperationException();
    }

    <T extends CacheableContent> void freeImageView(int activityHashCode, @NotNull CacheableView<T> imageView) {

        checkCache();
        checkMainThread();

        RestoreInformation ri = mRestoreInformation.get(activityHashCode);
        if (ri != null) {
            imageView.setCacheableContent(null);
        }
    }

    /**
     * Acts only on activities marked as cleared, reloading each recorded task that still has a
     * view through loadContent with the restore flag set.
     */
    void restoreImageViews(int activityHashCode) {
        checkCache();
        Log.w(TAG, "restoreImageViews");

        checkMainThread();

        RestoreInformation ri = mRestoreInformation.get(activityHashCode);
        if (ri != null && ri.isCleared) {
            // The record's map is a ConcurrentHashMap, so a synchronous cache hit inside
            // loadContent that rewrites the entry during this loop does not throw
            // ConcurrentModificationException.
            for (Iterator<ContentLoadTask<?>> iterator = ri.mTasks.values().iterator(); iterator.hasNext(); ) {
                ContentLoadTask<?> task = iterator.next();
                if (!task.hasCacheableView()) {
                    iterator.remove();
                    continue;
                }
                task.setFromRestore(true);
                if (imagesToTrack.contains(task.getUri())) {
                    Log.w(TAG, "restoreImageViews: tracked: " + task);
                }
                loadContent(task);
            }
        }
    }

    @Override
    public <T extends CacheableContent> void restoreImageView(@NotNull CacheableView<T> imageView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void track(@NotNull String uri) {
        checkCache();
        // Tracking only adds log lines; it never changes how loading behaves.
        imagesToTrack.add(uri);
    }

    <T extends CacheableContent> void restoreImageView(int activityHashCode, @NotNull CacheableView<T> imageView) {

        checkCache();

        checkMainThread();

        RestoreInformation restoreInformation = mRestoreInformation.get(activityHashCode);
        if (restoreInformation != null) {
            // The cast relies on the recorded task having been created for this view's content
            // type.
            @SuppressWarnings("unchecked")
            ContentLoadTask<T> task = (ContentLoadTask<T>) restoreInformation.mTasks.get(imageView.hashCode());
            if (task != null) {
                task.setFromRestore(true);
                if (imagesToTrack.contains(task.getUri())) {
                    Log.w(TAG, "restoreImageView: restore tracked image: " + task);
                }
                loadContent(task);
            }
        }
    }

    /**
     * Stops any animation on the view; when the options name a stub image, blanks the view and
     * then shows the stub, taken from the memory cache or loaded in the background.
     */
    private <T extends CacheableContent> void setUpStub(ContentLoadTask<T> task) {
        WeakReference<CacheableView<T>> referenceCacheableView = task.getReferenceCacheableView();
        if (referenceCacheableView == null || referenceCacheableView.get() == null) {
            return;
        }
        CacheableView<T> imageView = referenceCacheableView.get();
        imageView.clearAnimation();
        if (task.getOptions() == null || task.getOptions().getStubImage() == null) {
            return;
        }
        imageView.setCacheableContent(null);
        DisplayImageOptions options = task.getOptions();
        // A stub id of 0 leaves the view blank, since its content was already set to null above.
        if (options.getStubImage() == 0) {
            return;
        }
        Utils.getResourceUri(options.getStubImage());
        T content = mBitmapLruCache.getFromMemoryCache(task, true);
        if (content != null) {
            imageView.setCacheableContent(content);
        } else {
            // On a cache miss the stub is decoded on the executor; AsyncSetUpStub shows it only if
            // the task is still registered.
            AsyncSetUpStub<T> asyncSetUpStub = new AsyncSetUpStub<T>(task);
            asyncSetUpStub.executeOnExecutor(mExecutor);

        }
    }

    /**
     * Returns silently once attempts reach MAX_ATTEMPTS. It is called from loadContent and from
     * the main-thread retry posted by handleOutOfMemory.
     */
    private <T extends CacheableContent> void startAsyncLoadTask(ContentLoadTask<T> task) {
        if (task.getAttempts() >= MAX_ATTEMPTS) {
            return;
        }
        AsyncLoadTask<T> asyncLoadTask = new AsyncLoadTask<T>(task);
        // Stored before execution so cancelTask can reach the async task even while it is still
        // queued.
        mAsyncLoadTasks.put(task, asyncLoadTask);
        asyncLoadTask.executeOnExecutor(mExecutor);
    }

    <T extends CacheableContent> void cancelTask(ContentLoadTask<T> task) {
        // Removing the task from mAllTasks is what makes late results, stubs and progress updates
        // get ignored, even if the background work still finishes.
        AsyncLoadTask asyncLoadTask = mAsyncLoadTasks.remove(task);
        if (asyncLoadTask != null) {
            asyncLoadTask.cancel(true);
        }
        mAllTasks.remove(task);
    }


    /**
     * Checks the cache first, unless the options carry Resources, then decodes by URI scheme and
     * lets the cache store the result. IOExceptions reach the caller, and any opened stream is
     * closed in finally.
     */
    private <T extends CacheableContent> T getContent(ContentLoadTask<T> task, boolean memoryOnly) throws IOException {
        ContentLruCache bitmapLruCache = mBitmapLruCache;
        T result = null;
        DisplayImageOptions options = task.getOptions();
        if (options == null || options.getResources() == null) {
            result = bitmapLruCache.get(task, memoryOnly);
        }

        String uri = task.getUri();

        if (result == null) {

            Uri parsedUri = Uri.parse(uri);
            InputStream is = null;
            try {
                // For resource URIs the id is handed to the cache, which decodes it itself without
                // a stream.
                if ("android.resource".equals(parsedUri.getScheme())) {
                    int id = Utils.getResourceIdByUri(uri);
                    result = bitmapLruCache.put(id, task);
                } else if (options != null && options.isFromAssets()) {
                    Resources res = options.getResources();
                    AssetManager assetManager = res.getAssets();
                    is = assetManager.open(uri);
                    result = bitmapLruCache.put(new FlushedInputStream(is), task);
                } else if ("content".equals(parsedUri.getScheme())) {
                    ContentResolver resolver = mContext.getContentResolver();
                    is = resolver.openInputStream(parsedUri);
                    result = bitmapLruCache.put(new FlushedInputStream(is), task);
                } else {
                    // Any other scheme goes through java.net.URL; an unknown protocol raises
                    // MalformedURLException, which is an IOException.
                    URL url = new URL(uri);
                    URLConnection c = url.openConnection();
                    // URLConnection reports -1 when the length is unknown, and that value is
                    // passed on to ProgressInputStream.
                    int contentLength = c.getContentLength();
                    is = c.getInputStream();
                    is = new FlushedInputStream(is);
                    // The progress wrapper is added only when the task has a progress listener;
                    // ProgressNotifier forwards its updates to the main thread.
                    if (task.getProgressListener() != null) {
                        is = new ProgressInputStream(is, contentLength);
                        ((ProgressInputStream) is).setProgressListener(new ProgressNotifier(task));
                    }
                    result = bitmapLruCache.put(new FlushedInputStream(is), task);
                    // When decoding from the connection yields null, the image is downloaded again
                    // in full through fetch and decoded once more.
                    if (result == null) {
                        Log.w(TAG, "using longer method for downloading photo: " + uri);
                        is = fetch(uri);
                        result = bitmapLruCache.put(new FlushedInputStream(is), task);
                    }
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        return result;
    }

    /**
     * Downloads the whole response body into memory with Apache HttpClient and BufferedHttpEntity,
     * then returns a stream over that buffer. A malformed URL makes URI.create throw
     * IllegalArgumentException.
     */
    private static InputStream fetch(String url) throws MalformedURLException, IOException {
        HttpGet httpRequest = new HttpGet(URI.create(url));
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(httpRequest);
        HttpEntity entity = response.getEntity();
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        InputStream instream = bufHttpEntity.getContent();
        return instream;
    }

    /**
     * Runs on the worker thread that hit the error. It counts the attempt, frees memory, and posts
     * a retry after attempts * DELAY_GC ms: the third failure posts after 900 ms, but
     * startAsyncLoadTask then does nothing because attempts has reached three.
     */
    private <T extends CacheableContent> void handleOutOfMemory(final ContentLoadTask<T> task) {
        task.increaseAttempts();
        if (task.getActivityHashCode() != 0) {
            // clearMemoryCache(int) requires the main thread, so off it the call is posted
            // instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                clearMemoryCache(task.getActivityHashCode());
            } else {
                mMainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        clearMemoryCache(task.getActivityHashCode());
                    }
                });
            }
        } else {
            clearMemoryCache();
        }
        System.gc();
        mMainThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startAsyncLoadTask(task);
            }
        }, task.getAttempts() * DELAY_GC);

    }


    /**
     * Finalize task execution. Should be called from main thread.
     *
     * @param task
     * @param content
     * @param <T>
     */
    private <T extends CacheableContent> void finishTask(ContentLoadTask<T> task, final T content) {
        if (imagesToTrack.contains(task.getUri())) {
            Log.v(TAG, "finishTask: tracked: " + task);
        }

        checkMainThread();

        // The task was cancelled or replaced by a newer task for the same view, so neither the
        // view nor the listener is told.
        if (!contains(task)) {
            //task canceled
            return;
        }

        WeakReference<CacheableView<T>> referenceCacheableView = task.getReferenceCacheableView();

        if (referenceCacheableView != null && referenceCacheableView.get() != null) {
            CacheableView<T> imageView = referenceCacheableView.get();
            imageView.setCacheableContent(content);

            if (imagesToTrack.contains(task.getUri())) {
                if (task.isFromRestore()) {
                    Log.w(TAG, "finishTask: tracked bitmap from : " + task + " was set");
                } else {
                    Log.v(TAG, "finishTask: tracked bitmap from : " + task + " was set");
                }
            }
            // Records the view's task under its activity so clearMemoryCache(int) can blank the
            // view and restoreImageViews(int) can reload it.
            if (task.getActivityHashCode() != 0) {
                int activityHashCode = task.getActivityHashCode();
                RestoreInformation restoreInformation;
                if (mRestoreInformation.get(activityHashCode) == null) {
                    restoreInformation = new RestoreInformation();
                    mRestoreInformation.put(activityHashCode, restoreInformation);
                } else {
                    restoreInformation = mRestoreInformation.get(activityHashCode);
                }
                restoreInformation.mTasks.remove(Integer.valueOf(imageView.hashCode()));
                restoreInformation.mTasks.put(imageView.hashCode(), task);
            }
        }
        // The listener is called even when the view has been collected, and for listener-only
        // tasks.
        OnContentLoadedListener<T> listener = task.getListener();
        if (listener != null) {
            listener.onImageLoaded(content);
        }
        removeTask(task);
    }

    private void checkMainThread() {
        // Compares loopers, so any thread other than the main one throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("This method should be called only from main thread");
        }
    }

    private void checkCache() {
        if (mBitmapLruCache == null) {
            throw new IllegalStateException("You should set cache before using image loader: call setCache() method  in ImageLoader object to set cache; you should do it only once");
        }
    }

    @Override
    public void saveImage(String srcUri, String dstPath, ImageLoader.OnImageSavedListener listener) {
        AsyncSaveImage task = new AsyncSaveImage(listener);
        // The source URI and destination path reach doInBackground as params[0] and params[1].
        task.executeOnExecutor(mExecutor, srcUri, dstPath);
    }

    /**
     * One background load per ContentLoadTask, created and registered by startAsyncLoadTask.
     */
    private class AsyncLoadTask<T extends CacheableContent> extends AsyncTask<Void, Void, T> {
        ContentLoadTask<T> mTask;

        AsyncLoadTask(ContentLoadTask<T> task) {
            mTask = task;
        }

        @Override
        protected void onPreExecute() {
            if (mTask.getListener() != null) {
                mTask.getListener().onPreExecute();
            }
        }

        @Override
        protected T doInBackground(Void... nothing) {
            // Returns early when the task was cancelled while it was queued, so no decoding is
            // done for a view that has moved on.
            if (!contains(mTask) && mTask.getUri() != null) {
                return null;
            }

            if (imagesToTrack.contains(mTask.getUri())) {
                Log.v(TAG, "doInBackground: tracked: " + mTask);
            }

            T content = null;
            try {
                content = getContent(mTask, false);
                if (content != null) {
                    // Locked here and unlocked in onPostExecute, so the content stays locked while
                    // it is handed back to the main thread.
                    content.lockRecycle(true);

                    if (mTask.getListener() != null) {
                        // The listener's hook runs on this worker thread with the loaded content,
                        // before delivery.
                        mTask.getListener().doInBackground(content);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "OutOfMemory on uri = " + mTask.getUri());
                handleOutOfMemory(mTask);
            }
            return content;
        }

        @Override
        protected void onPostExecute(T wrapper) {
            // Removed first so a later cancelTask no longer finds this finished load.
            mAsyncLoadTasks.remove(mTask);
            if (wrapper != null) {
                wrapper.lockRecycle(false);
                // Only logs; delivery goes ahead even when the content is already invalid.
                if (!wrapper.hasValidContent()) {
                    Log.w(TAG, "Wrapper has already invalid content before finishTask " + mTask);
                }
                finishTask(mTask, wrapper);
            }
        }

        @Override
        protected void onCancelled() {
            // Only drops the bookkeeping entry; the task is left in mAllTasks.
            mAsyncLoadTasks.remove(mTask);
        }
    }

    /**
     * Decodes the stub image on a worker from a copy of the task that has the stub URI and
     * in-memory caching, looked up with memoryOnly set.
     */
    private class AsyncSetUpStub<T extends CacheableContent> extends AsyncTask<Void, Void, T> {
        ContentLoadTask<T> mTask;

        AsyncSetUpStub(ContentLoadTask<T> task) {
            mTask = task;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected T doInBackground(Void... nothing) {
            if (!contains(mTask)) {
                return null;
            }
            T contentWrapper = null;
            String fakeTaskUri = Utils.getResourceUri(mTask.getOptions().getStubImage());
            try {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder(mTask.getOptions());
                builder.cacheInMemory();
                // Loads the stub image (fakeTaskUri, kept in memory), memoryOnly set.
                contentWrapper = getContent(new ContentLoadTask.Builder<T>(mTask).setUri(fakeTaskUri).setOptions(builder.build()).build(), true);
                if (contentWrapper != null) {
                    contentWrapper.lockRecycle(true);
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } catch (OutOfMemoryError e) {
                // Unlike the main load there is no retry, so the view stays blank.
                Log.w(TAG, "OutOfMemory on uri = " + mTask.getUri());
            }
            return contentWrapper;
        }


        @Override
        protected void onPostExecute(T content) {
            if (content != null) {
                // After finishTask delivers the real content it removes the task, so a stub
                // arriving later is discarded instead of overwriting the image.
                if (!contains(mTask)) {
                    return;
                }
                content.lockRecycle(false);
                WeakReference<CacheableView<T>> referenceCacheableView = mTask.getReferenceCacheableView();
                if (referenceCacheableView == null || referenceCacheableView.get() == null) {
                    return;
                }
                CacheableView<T> imageView = referenceCacheableView.get();
                imageView.setCacheableContent(content);
            }
        }
    }

    /**
     * Saves an image to a file, first through the cache and then by downloading the URL directly.
     */
    private class AsyncSaveImage extends AsyncTask<String, Void, Boolean> {
        ImageLoader.OnImageSavedListener mListener;

        public AsyncSaveImage(ImageLoader.OnImageSavedListener listener) {
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onPreExecute();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String url = params[0];
            String dstPath = params[1];
            ContentLruCache bitmapLruCache = mBitmapLruCache;
            boolean result = bitmapLruCache.saveInFile(url, dstPath);
            // A save through the cache returns true without calling doInBackgroundAfterSave.
            if (result) {
                return true;
            }
            try {
                InputStream is = new URL(url).openStream();
                // The fallback copies the raw bytes from the URL to dstPath; any IOException gives
                // false.
                IoUtils.copy(new FlushedInputStream(is), new File(dstPath));
                if (mListener != null) {
                    mListener.doInBackgroundAfterSave();
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                return false;
            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mListener != null) {
                // The listener receives true or false on both paths, or not at all when it is
                // null.
                mListener.onImageSaved(result);
            }
        }
    }

    /**
     * Forwards byte progress from the download stream to the task's listener on the main thread.
     */
    private class ProgressNotifier implements ProgressListener {

        private ContentLoadTask mTask;

        public ProgressNotifier(@NotNull ContentLoadTask task) {

            mTask = task;
        }

        @Override
        public void onProgress(final float progress) {
            // Checked on the worker thread and again after posting, because the task may be
            // cancelled in between.
            if (contains(mTask)) {
                final ProgressListener listener = mTask.getProgressListener();
                if (listener != null) {
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (contains(mTask)) {
                                listener.onProgress(progress);
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Restore record for one activity: isCleared is set when clearMemoryCache(int) blanked its
     * views, and mTasks maps each view's hashCode to the task that last filled it.
     */
    private static class RestoreInformation {
        private boolean isCleared = false;
        private Map<Integer, ContentLoadTask<?>> mTasks = new ConcurrentHashMap<Integer, ContentLoadTask<?>>();
    }

}
