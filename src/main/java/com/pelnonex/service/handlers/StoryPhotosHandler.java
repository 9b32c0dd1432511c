/*
 * Loads one page of photos from the "photos/" endpoint and passes it to Storage.addStoryPhoto,
 * keyed by story, user, category and sort. The photos can be filtered by any mix of story,
 * category, hashtag, user and time range. The constructor reads each filter from the intent, where
 * -1 or null means "not set", and getRequest adds only the parameters that are set. requestResult
 * parses the response once as a JsonNode, so it can read the photo list and, when present, the
 * embedded story from the same payload.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.service.data.StoryObject;
import com.pelnonex.utils.PhotoSort;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.codehaus.jackson.JsonNode;

public class StoryPhotosHandler extends RequestHandler {
	int offset;
	int limit;
	int categoryId;
	int storyId;
	PhotoSort sortBy;
	long userId;
	String hashTag;
	int minTimestamp;
	int maxTimestamp;
	
	public StoryPhotosHandler(Intent intent) {
		super(intent);
		offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
		limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
		categoryId = intent.getIntExtra("com.pelnonex.service.EXTRA_STORY_CATEGORY", -1);
		storyId = intent.getIntExtra("com.pelnonex.service.EXTRA_STORY_ID", -1);
		sortBy = (PhotoSort) intent.getSerializableExtra("com.pelnonex.service.EXTRA_STORY_SORT");
		userId = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		hashTag = intent.getStringExtra("com.pelnonex.service.EXTRA_HASHTAG");
		minTimestamp = intent.getIntExtra("com.pelnonex.service.EXTRA_MIN_TIMESTAMP", -1);
		maxTimestamp = intent.getIntExtra("com.pelnonex.service.EXTRA_MAX_TIMESTAMP", -1);
		// Every int extra defaults to -1, and only limit gets a fallback, 29; offset is passed to
		// addPagination as it was read.
		if (limit == -1)
			limit = 29;
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("photos/", true);
		// The sort is always sent as the lower-cased enum name, for example LOCATION becomes
		// "location".
		uriBuilder
			.addPagination(offset, limit)
			.add("sort", sortBy.toString().toLowerCase());
		if (storyId != -1)
			uriBuilder.add("story", storyId);
		if (categoryId != -1)
			uriBuilder.add("category", categoryId);
		if (hashTag != null && hashTag.length() > 0)
			uriBuilder.add("hashtag", hashTag);
		if (userId != -1)
			uriBuilder.add("user", userId);
		// Location sorting needs a reference point, so when no current location is known the
		// request sends latitude 0 and longitude 0.
		if (sortBy == PhotoSort.LOCATION) {
			Location loc = Storage.instance.getCurrentLocation();
			if (loc != null) {
				// always use '.' as decimal separator regardless of locale
				DecimalFormatSymbols symbol = new DecimalFormatSymbols();
				symbol.setDecimalSeparator('.');
				// "#.######" keeps at most six fraction digits and drops trailing zeros, for
				// example 12.1234567 becomes 12.123457 and 55.7500 becomes 55.75.
				DecimalFormat df = new DecimalFormat("#.######", symbol);
				// The location is sent as a small JSON object string, for example { "latitude":
				// 55.75, "longitude": 37.6173 }.
				String location = String.format("{ \"latitude\": %s, \"longitude\": %s }", df.format(loc.getLatitude()), df.format(loc.getLongitude()));
				uriBuilder.add("location", location);
			} else {
				String location = "{ \"latitude\": 0, \"longitude\": 0 }";
				uriBuilder.add("location", location);
			}
		}
		if (minTimestamp != -1)
			uriBuilder.add("min_timestamp", minTimestamp);
		if (maxTimestamp != -1)
			uriBuilder.add("max_timestamp", maxTimestamp);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		// With no receiver attached, no request is made and Storage is left unchanged.
		if (receiver != null) {
			PhotoList list;
			try {
				Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
				JsonNode json = JacksonParcer.getJsonNode(getRequest());
				list = JacksonParcer.getPhotoList(json);
				// The story is attached to the list only when the response carries a "story"
				// object; otherwise list.story is not set here.
				if (json.has("story")) {
					StoryObject story = JacksonParcer.getStory(json);
					list.story = story;
				}
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (list == null) {
				sendErrorMessage(null);
			} else {
				Log.d(this.getClass().getName(), "story photos list size = " + list.list.size() + "total = " + list.total);
				// Storage files the page under the story, user, category and sort that built the
				// request, so results from different filters go to different places.
				Storage.instance.addStoryPhoto(list, storyId, userId, categoryId, sortBy);
				sendFinishedMessage();
			}
		}
	}
}
