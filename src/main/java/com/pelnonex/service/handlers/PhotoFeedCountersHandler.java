/*
 * Fetches the photo feed counters from photofeed/counters/ and, when a receiver is set, returns
 * the parsed object as a parcelable in the result bundle. It reports an error when parsing fails
 * or gives null.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.service.data.PhotoFeedCountersObject;

import java.net.URL;

public class PhotoFeedCountersHandler extends RequestHandler {

	public PhotoFeedCountersHandler(Intent intent) {
		super(intent);
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("photofeed/counters/", true);
		return builder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null){
			PhotoFeedCountersObject object = null;
			try {
				object = JacksonParcer.getPhotoFeedCounters(getRequest());
			} catch (JacksonParcer.WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			// A null result without an exception is still reported as an error, with no exception
			// attached.
			if (object == null) {
				sendErrorMessage(null);
			} else {
				Bundle result = new Bundle();
				result.putParcelable("com.pelnonex.EXTRA_PHOTO_FEED_COUNTERS", object);
				sendFinishedMessage(result);
			}
		}
	}

}
