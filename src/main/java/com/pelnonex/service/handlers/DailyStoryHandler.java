/*
 * Fetches the single daily story with no parameters of its own and stores it in Storage. A parse
 * exception or a null result becomes an error message, and a parsed story becomes a finished
 * message.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.StoryObject;

import java.net.URL;

/** 
 * Defines methods to get daily story.
 * 
 *
 */
public class DailyStoryHandler extends RequestHandler {

	public DailyStoryHandler(Intent intent) {
		super(intent);

	}

	@Override
	public void requestResult() {
		StoryObject obj = null;

		try {
			Log.d(getClass().getName(), "requestURL = " +getRequest().toString());
			obj = JacksonParcer.getDailyStoryObject(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e);
			return;
		}
		// A null result is reported as an error without an exception.
		if(obj == null) {
			sendErrorMessage(null);
		}else {
			
			Storage.instance.setDailyStory(obj);
			sendFinishedMessage();
		}
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder b = new HttpUriBuilder("stories/daily/", true);

		return b.getURL();
	}
}
