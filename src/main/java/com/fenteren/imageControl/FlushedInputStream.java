package com.fenteren.imageControl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream whose skip really skips: a network stream may skip fewer bytes than asked, or none,
 * before its end, which makes BitmapFactory give up on the image. Here a skip that moves nothing
 * reads a byte instead, and only the end of the stream stops it.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			// Asks only for what is still missing.
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				// Reads through this stream's read, which reads one byte from the wrapped stream.
				if (read() < 0) {
					break; // end of stream
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		// Less than n only at the end of the stream. 0 when n is 0 or less.
		return totalBytesSkipped;
	}
}
