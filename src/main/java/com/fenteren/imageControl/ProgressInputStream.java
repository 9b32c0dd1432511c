package com.fenteren.imageControl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports how much of a download has been read, as a fraction from 0 to 1 of contentLength.
 * Nothing is reported when the length is unknown (0 or less).
 */
public class ProgressInputStream extends FilterInputStream {

	/**
	 * Declared length in bytes. 0 or less means unknown.
	 */
	private final int mContentLength;
	private long mRead;
	private ProgressListener mProgressListener;

	public ProgressInputStream(InputStream in, int contentLength) {
		super(in);
		mContentLength = contentLength;
	}

	public void setProgressListener(ProgressListener progressListener) {
		mProgressListener = progressListener;
	}

	@Override
	public int read() throws IOException {
		// FilterInputStream.read() calls the wrapped stream directly, so bytes are not counted
		// twice.
		int b = super.read();
		if (b >= 0) {
			onRead(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		if (n > 0) {
			onRead(n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		if (skipped > 0) {
			// Skipped bytes count as read.
			onRead(skipped);
		}
		return skipped;
	}

	private void onRead(long count) {
		mRead += count;
		if (mProgressListener != null && mContentLength > 0) {
			// 3000 bytes of 12000 give 0.25. Capped at 1 when more arrives than was declared.
			mProgressListener.onProgress(Math.min(1f, (float) mRead / mContentLength));
		}
	}
}
