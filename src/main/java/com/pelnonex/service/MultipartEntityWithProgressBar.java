/*
 * Builds a multipart HTTP entity that reports upload progress. Each added part is logged with its
 * name. writeTo wraps the destination stream in an OutputStreamProgress fed by the listener given
 * at construction, so the bytes the parent MultipartEntity writes pass through that wrapper. The
 * constructors mirror the parent's, each also storing the listener.
 */
package com.pelnonex.service;

import android.util.Log;

import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

// a MultipartEntity that gives feedback on the progress of the upload
public class MultipartEntityWithProgressBar extends MultipartEntity {
	
	private static final boolean LOG_ADDING_PARTS = true;
	
	private OutputStreamProgress.WriteListener writeListener;
	private OutputStreamProgress outstream;
	
	@Override
	public void addPart(String name, ContentBody contentBody) {
		if (LOG_ADDING_PARTS) {
			Log.d(getClass().getName(), name + " : " + contentBody);
		}
		super.addPart(name, contentBody);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A fresh wrapper is made on every call, replacing the one kept from any earlier write.
		this.outstream = new OutputStreamProgress(outstream, writeListener);
		super.writeTo(this.outstream);
	}

	public MultipartEntityWithProgressBar(OutputStreamProgress.WriteListener writeListener) {
		super();
		this.writeListener = writeListener;
	}

	public MultipartEntityWithProgressBar(HttpMultipartMode mode, OutputStreamProgress.WriteListener writeListener) {
		super(mode);
		this.writeListener = writeListener;
	}

	public MultipartEntityWithProgressBar(HttpMultipartMode mode, String boundary, Charset charset, OutputStreamProgress.WriteListener writeListener) {
		super(mode, boundary, charset);
		this.writeListener = writeListener;
	}

}
