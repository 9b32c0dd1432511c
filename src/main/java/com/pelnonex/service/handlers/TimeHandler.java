/*
 * Requests the server time from "time/" and saves the parsed TimeObject in Storage before
 * reporting completion. A parse exception or a null result becomes an error message, and nothing
 * runs when no receiver is attached.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.TimeObject;

import java.net.URL;

public class TimeHandler extends RequestHandler {
	
	public TimeHandler(Intent intent) {
		super(intent);
	}

	@Override
	public URL getRequest() {
		// The builder gets false as its second argument here, while the other endpoints pass true.
		return new HttpUriBuilder("time/", false).getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
			TimeObject time = null;
			try {
				Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
				time = JacksonParcer.getTimeObject(getRequest());
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (time == null) {
				sendErrorMessage(null);
			} else {
				Storage.instance.setTime(time);
				sendFinishedMessage();
			}
		}
	}

}
