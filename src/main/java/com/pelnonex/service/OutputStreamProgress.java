package com.pelnonex.service;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that passes every byte on to the wrapped stream and tells its listener the
 * running total of bytes written so far.
 */
public class OutputStreamProgress extends OutputStream {

	public interface WriteListener {
		void registerWrite(long amountOfBytesWritten);
	}

	private final OutputStream outstream;
	private final WriteListener writeListener;
	private long bytesWritten = 0;

	/**
	 * The listener may be null; then only the bytes are passed on.
	 */
	public OutputStreamProgress(OutputStream outstream, WriteListener writeListener) {
		this.outstream = outstream;
		this.writeListener = writeListener;
	}

	@Override
	public void write(int b) throws IOException {
		// Counted only after the wrapped write returns, so a write that throws is not reported.
		outstream.write(b);
		onWritten(1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		outstream.write(b);
		onWritten(b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		outstream.write(b, off, len);
		onWritten(len);
	}

	@Override
	public void flush() throws IOException {
		outstream.flush();
	}

	@Override
	public void close() throws IOException {
		outstream.close();
	}

	private void onWritten(int count) {
		// A running total, not per call: writes of 100 then 50 bytes report 100, then 150. close()
		// does not reset it.
		bytesWritten += count;
		if (writeListener != null) {
			writeListener.registerWrite(bytesWritten);
		}
	}
}
