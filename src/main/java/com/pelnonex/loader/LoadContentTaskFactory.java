/*
 * Makes ContentLoadTask builders and picks the content generator by media type. Images go to
 * ImageGenerator, GIFs to GifGenerator and movies to MovieGenerator. The type comes either from a
 * Context-based lookup on a name or from an explicit MIME string, and anything else raises
 * IllegalArgumentException. Compose builders come back with only uri and generator set, so the
 * caller must set anything else before building. Video tasks use a separate builder with type
 * VIDEO, disk caching, VideoGenerator and a cache-name generator built on MD5.
 */
package com.pelnonex.loader;

import android.content.Context;
import android.util.Log;

import com.fenteren.imageControl.CacheNameGenerator;
import com.fenteren.imageControl.CacheableVideo;
import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.DisplayImageOptions;
import com.fenteren.imageControl.Md5;
import com.fenteren.imageControl.ProgressListener;
import com.pelnonex.utils.CantDetermineMimeTypeException;
import com.pelnonex.utils.MimeTypeUtils;
import com.pelnonex.view.ContentView;
import com.pelnonex.view.content.CacheableComposeContent;

import org.jetbrains.annotations.NotNull;

public class LoadContentTaskFactory {

  private static final boolean DEBUG = false;
  @SuppressWarnings("UnusedDeclaration")
  private static final String TAG = "plague.LoadContentTaskFactory";

  public static ContentLoadTask.Builder<CacheableComposeContent> createTaskBuilder(Context context, String name) {
    try {

      ContentLoadTask.Builder<CacheableComposeContent> composeBuilder;
      // The checks run in the order image, GIF, movie, and the first match wins. A name that
      // passes more than one check therefore gets the earlier generator.
      if (MimeTypeUtils.isImage(context, name)) {
        composeBuilder = createTaskBuilder(name, ImageGenerator.getInstance());
      } else if (MimeTypeUtils.isGif(context, name)) {
        composeBuilder = createTaskBuilder(name, GifGenerator.getInstance());
      } else if (MimeTypeUtils.isMovie(context, name)) {
        composeBuilder = createTaskBuilder(name, MovieGenerator.getInstance());
      } else {
        throw new IllegalArgumentException("Illegal file type from uri: " + name + " type = " + MimeTypeUtils.getMimeType(context, name));
      }
      return composeBuilder;
    } catch (CantDetermineMimeTypeException e) {
      Log.w(TAG, "Mime type can't be determined:", e);
      throw new IllegalArgumentException("Illegal uri: " + name, e);
    }
  }

  /**
   * Same dispatch and order as the Context overload, but it trusts the given MIME string and needs
   * no lookup.
   */
  public static ContentLoadTask.Builder<CacheableComposeContent> createTaskBuilder(@NotNull String uri, @NotNull String mimeType) {
    ContentLoadTask.Builder<CacheableComposeContent> composeBuilder;
    if (MimeTypeUtils.isImage(mimeType)) {
      composeBuilder = createTaskBuilder(uri, ImageGenerator.getInstance());
    } else if (MimeTypeUtils.isGif(mimeType)) {
      composeBuilder = createTaskBuilder(uri, GifGenerator.getInstance());
    } else if (MimeTypeUtils.isMovie(mimeType)) {
      composeBuilder = createTaskBuilder(uri, MovieGenerator.getInstance());
    } else {
      throw new IllegalArgumentException("Illegal file type from uri: " + uri + " type = " + mimeType);
    }
    return composeBuilder;
  }

  public static ContentLoadTask.Builder<CacheableVideo> createVideoTaskBuilder(@NotNull String uri) {
    ContentLoadTask.Builder<CacheableVideo> videoBuilder = new ContentLoadTask.Builder<CacheableVideo>();
    ContentGenerator<CacheableVideo> contentGenerator = VideoGenerator.getInstance();
    // With disk caching on, cached videos are named by VideoCacheNameGenerator rather than by
    // whatever generator the options would otherwise use.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisc()
            .setCacheNameGenerator(VideoCacheNameGenerator.getInstance())
            .build();

    videoBuilder.setType(ContentLoadTask.Type.VIDEO);
    videoBuilder.setUri(uri);
    videoBuilder.setOptions(options);
    videoBuilder.setContentGenerator(contentGenerator);
    return videoBuilder;
  }

  /**
   * Shared by both public dispatchers; it sets only uri and generator.
   */
  private static ContentLoadTask.Builder<CacheableComposeContent> createTaskBuilder(String uri, ContentGenerator<CacheableComposeContent> contentGenerator) {
    ContentLoadTask.Builder<CacheableComposeContent> composeBuilder = new ContentLoadTask.Builder<CacheableComposeContent>();
    composeBuilder.setUri(uri);
    composeBuilder.setContentGenerator(contentGenerator);
    return composeBuilder;
  }

  /**
   * Unlike the builder helpers, this also sets the view and progress listener and returns an
   * already built task.
   */
  private static ContentLoadTask<CacheableComposeContent> createTask(String imageUrl, ContentView imageView, ProgressListener progressListener, ContentGenerator<CacheableComposeContent> contentGenerator) {
    ContentLoadTask.Builder<CacheableComposeContent> taskBuilder = new ContentLoadTask.Builder<CacheableComposeContent>();
    taskBuilder.setUri(imageUrl);
    taskBuilder.setView(imageView);
    taskBuilder.setProgressListener(progressListener);
    taskBuilder.setContentGenerator(contentGenerator);
    return taskBuilder.build();
  }

  private static class VideoCacheNameGenerator implements CacheNameGenerator {

    static VideoCacheNameGenerator mInstance;

    static VideoCacheNameGenerator getInstance() {
      // Created lazily on first use, with no locking.
      if (mInstance == null) mInstance = new VideoCacheNameGenerator();
      return mInstance;
    }

    @Override
    public String generate(String name) {
      // The result depends only on the name, so one uri always maps to the same "video_" plus MD5
      // string.
      return "video_" + Md5.encode(name);
    }
  }

}
