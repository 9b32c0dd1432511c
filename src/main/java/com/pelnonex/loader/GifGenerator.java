/*
 * Turns GIF data into CacheableGifContent keyed by the task's uri and key. The data can come from
 * a caller's stream, a raw resource or a file path. Each call builds a fresh GifDecoder through
 * createGifDecoder and reads the whole input into it. A decode that yields no bitmap is reported
 * through PelnoNexApplication.sendErrorMessageWithoutLogs, but content is still returned. The
 * resource and file paths close the streams they open in finally blocks. One shared instance comes
 * from getInstance.
 */
package com.pelnonex.loader;

import android.content.res.Resources;

import com.fenteren.imageControl.ContentGenerator;
import com.fenteren.imageControl.ContentLoadTask;
import com.fenteren.imageControl.ContentLruCache;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.view.content.CacheableComposeContent;
import com.pelnonex.view.content.CacheableGifContent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class GifGenerator implements ContentGenerator<CacheableComposeContent> {

    private static final String TAG = "plague.GifGenerator";

    private static GifGenerator sInstance;
    private static final Object LOCK = new Object();

    /**
     * Double-checked creation. The outer check skips locking once the instance exists, and the
     * inner check under LOCK stops two threads that both saw null from each creating one.
     */
    public static GifGenerator getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new GifGenerator();
                }
            }
        }
        return sInstance;
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(InputStream inputStream, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        GifDecoder gifDecoder = createGifDecoder();
        // This overload does not close inputStream; the caller that passed it in keeps ownership.
        gifDecoder.read(inputStream);
        // A null bitmap is only reported. The content is still built, so callers can receive
        // content whose decoder produced no frame.
        if (gifDecoder.getBitmap() == null) {
            PelnoNexApplication.sendErrorMessageWithoutLogs("Error in gif decoding with img.uri = " + task.getUri());
        }
        return new CacheableGifContent(task.getUri(), task.getKey(), gifDecoder);
    }

    @Nullable
    @Override
    public CacheableComposeContent generate(int resId, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) {
        GifDecoder gifDecoder = createGifDecoder();
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        try {
            // openRawResource signals an unknown id with an unchecked exception, which passes
            // through this method after the finally block runs.
            inputStream = res.openRawResource(resId);
            bis = new BufferedInputStream(inputStream);
            gifDecoder.read(bis);
            if (gifDecoder.getBitmap() == null) {
                PelnoNexApplication.sendErrorMessageWithoutLogs("Error in gif decoding with img.uri = " + task.getUri());
            }
        } finally {
            // Closing in finally means a failure inside read still releases both streams before
            // the exception propagates.
            closeStream(bis);
            closeStream(inputStream);
        }
        return gifDecoder == null ? null : new CacheableGifContent(task.getUri(), task.getKey(), gifDecoder);
    }

    /**
     * Generate result from gif file on disk
     *
     * @param fileUri — path to the gif file
     * @return Result content or null if the file doesn't exist
     * @throws IOException if some I/O exception occurs during file reading
     */
    @Nullable
    @Override
    public CacheableComposeContent generate(String fileUri, ContentLoadTask<CacheableComposeContent> task, Resources res, ContentLruCache.RecyclePolicy recyclePolicy) throws IOException {
        GifDecoder gifDecoder = null;
        File file = new File(fileUri);
        // A missing file skips decoding and reporting entirely, leaving gifDecoder null so the
        // method returns null.
        if (file.exists()) {
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                gifDecoder = createGifDecoder();
                gifDecoder.read(bis);

                if (gifDecoder.getBitmap() == null) {
                    PelnoNexApplication.sendErrorMessageWithoutLogs("Error in gif decoding with img.uri = " + task.getUri());
                }
            } finally {
                closeStream(bis);
                closeStream(fis);
            }
        }
        return gifDecoder == null ? null : new CacheableGifContent(task.getUri(), task.getKey(), gifDecoder);

    }


    /**
     * Accepts null, so finally blocks can call it for streams that were never opened. It drops
     * IOExceptions from close so they cannot replace an exception already propagating.
     */
    private static void closeStream(InputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            //ignore
        }
    }

    private static GifDecoder createGifDecoder() {
        // On a single-core device, 1 < 2 turns single-frame decoding on; with 4 processors it is
        // turned off.
        final int corsCount = Runtime.getRuntime().availableProcessors();
        GifDecoder gifDecoder = new GifDecoder();
        gifDecoder.setSingleFrameDecoding(corsCount < 2);
        return gifDecoder;
    }

}
