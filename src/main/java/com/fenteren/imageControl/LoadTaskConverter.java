/*
 * Creates a task of content type T that carries only the URI and options of a task of another type
 * V. It pairs them with a generator whose every overload returns null, so the new task cannot
 * produce content by itself. The listener, view and any other settings of the adapted task are not
 * copied.
 */
package com.fenteren.imageControl;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class LoadTaskConverter<T extends CacheableContent, V extends CacheableContent> extends ContentLoadTask<T> {
    public LoadTaskConverter(ContentLoadTask<V> adaptedTask) {
        super(createBuilder(adaptedTask));
    }

    private static <T extends CacheableContent, V extends CacheableContent>
    Builder<T> createBuilder(ContentLoadTask<V> adaptedTask) {
        final Builder<T> builder = new Builder<T>();

        // Each generate overload of the stub returns null whatever the source, so decoding through
        // this task yields no content.
        builder.setContentGenerator(new StubGenerator<T>());
        builder.setUri(adaptedTask.getUri());
        builder.setOptions(adaptedTask.getOptions());
        return builder;
    }


    private static final class StubGenerator<T extends CacheableContent> implements ContentGenerator<T> {
        @Override
        public
        @Nullable
        T generate(InputStream is, ContentLoadTask<T> contentLoadTask, Resources resources, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
            return null;
        }

        @Override
        public
        @Nullable
        T generate(int resId, ContentLoadTask<T> contentLoadTask, Resources resources, ContentLruCache.RecyclePolicy recyclePolicy) {
            return null;
        }

        @Override
        public
        @Nullable
        T generate(String resId, ContentLoadTask<T> contentLoadTask, Resources resources, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
            return null;
        }
    }
}
