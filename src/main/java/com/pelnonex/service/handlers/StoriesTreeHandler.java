/*
 * Fetches the story category tree from the "stories/tree/" endpoint and saves it in the shared
 * Storage singleton. The constructor reads an optional user id. getRequest adds that id as a
 * "user" parameter, and requestResult uses the same id after parsing to choose between the global
 * category tree and a per-user tree. A parse exception or a null result is reported through
 * sendErrorMessage, and Storage is left unchanged.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.StoryCategoryObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class StoriesTreeHandler extends RequestHandler {
	/**
	 * Holds -1 when the intent has no UID extra, and that value selects the global tree in both
	 * getRequest and requestResult.
	 */
	private long userId;
	
	public StoriesTreeHandler(Intent intent) {
		super(intent);
		userId = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
	}

	@Override
	public void requestResult() {
		ArrayList<StoryCategoryObject> tree = null;
		try {
			Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
			tree = JacksonParcer.getStoryCategories(getRequest());
		} catch (WHPParceException e) {
			sendErrorMessage(e);
			return;
		}
		if (tree == null) {
			sendErrorMessage(null);
		} else {
			Log.d(this.getClass().getName(), "StoryTree list size = " + tree.size());
			// Example: a userId of 42 sends user=42, and the filtered tree goes to
			// setUserStoryTree; -1 stores the whole list without filtering.
			if (userId == -1)
				Storage.instance.setStoryCategories(tree);
			else {
				// a user's tree keeps only categories that have stories
				Iterator<StoryCategoryObject> iterator = tree.iterator();
				while (iterator.hasNext()) {
					StoryCategoryObject category = iterator.next();
					if (category.stories == null || category.stories.isEmpty())
						iterator.remove();
				}
				Storage.instance.setUserStoryTree(tree);
			}
			sendFinishedMessage();
		}
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("stories/tree/", true);
		if (userId != -1)
			uriBuilder.add("user", userId);
		return uriBuilder.getURL();
	}

}
