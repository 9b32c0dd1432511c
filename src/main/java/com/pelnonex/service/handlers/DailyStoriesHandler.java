/*
 * Loads one page of daily stories. Without a user, the page is appended to the shared list in
 * Storage; for a user, that user's list is replaced. The total count is returned in the finished
 * message.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.DailyStoriesObject;

import java.net.URL;
import java.util.ArrayList;

/** 
 * Defines methods to get daily stories list.
 *
 */
public class DailyStoriesHandler extends RequestHandler {

	public DailyStoriesHandler(Intent intent) {
		super(intent);
		int page = intent.getIntExtra("com.pelnonex.service.EXTRA_PAGE", -1);
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
		limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
		// If either extra is missing, a page of 30 is assumed, so page 2 gives offset 60 and limit
		// 30.
		if(offset == -1 || limit == -1) {
			limit = 30;
			offset = page * limit;
		} 
	}

	@Override
	public void requestResult() {
		if(receiver != null) {	
			DailyStoriesObject obj = null;

			try {
				Log.d(getClass().getName(), "requestURL = " +getRequest().toString());
				obj = JacksonParcer.getDailyStories(getRequest());
			} catch (JacksonParcer.WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if(obj == null) {
				sendErrorMessage(null);
			}else {
				
				// uid -1 means the general list, which grows page by page and is created on first
				// use.
				if(uid == -1) {
					if(Storage.instance.getDailyStories() == null) {
						Storage.instance.setDailyStories(new ArrayList<>());
					}
					Storage.instance.getDailyStories().addAll(obj.list);
				}else {
					// A user's stories replace the stored user list instead of accumulating.
					Storage.instance.setUserDailyStories(obj.list);
				}
				
				Bundle bundle = new Bundle();
				bundle.putInt("com.pelnonex.service.EXTRA_TOTAL", obj.total);
				
				sendFinishedMessage(bundle);
			}
		}		
	}

	long uid;
	/**
	 * The constructor always reassigns these starting values.
	 */
	private int offset = 0;
	private int limit = 30;

	@Override
	protected URL getRequest() {
		HttpUriBuilder b = new HttpUriBuilder("stories/daily/list/", true);
		b.addPagination(offset, limit);
		// The user filter is sent only when a uid was given.
		if(uid != -1) {
			b.add("user", uid);
		}
		return b.getURL();
	}
}
