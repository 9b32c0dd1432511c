/*
 * Fetches one page of a user's photos from "photos/" in the requested sort order and stores the
 * parsed PhotoList in Storage.userPhotosNewest, replacing what was there. Paging comes either from
 * explicit offset and limit extras or from a page number. The user filter is added only when a
 * user id was given. Parse errors and null lists go to sendErrorMessage instead.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.PhotoList;
import com.pelnonex.utils.PhotoSort;

import java.net.URL;

public class UserPhotosHandler extends RequestHandler {
	private long userId;
	private int offset;
	private int limit;
	private PhotoSort sortBy;

	public UserPhotosHandler(Intent intent) {
		super(intent);
		userId = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		int page = intent.getIntExtra("com.pelnonex.service.EXTRA_PAGE", -1);
		offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
		limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
		sortBy = (PhotoSort) intent.getSerializableExtra("com.pelnonex.service.EXTRA_STORY_SORT");
		// Explicit offset and limit are used only when both are present; otherwise the page size
		// is fixed at 30, so page 3 gives offset 90.
		if (offset == -1 || limit == -1) {
			limit = 30;
			offset = page * limit;
		}
		Log.d(this.getClass().getName(), "User photos handler. page = " + page + " limit = " + limit + "offset = " + offset);
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("photos/", true);
		uriBuilder
			.addPagination(offset, limit)
			.add("sort", sortBy.toString().toLowerCase());
		if (userId != -1)
			uriBuilder.add("user", userId);
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
			PhotoList list;
			try {
				Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
				list = JacksonParcer.getPhotoList(getRequest());
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (list == null) {
				sendErrorMessage(null);
			} else {
				// The list is stored in this one field whatever the sortBy value is.
				Storage.instance.userPhotosNewest = list;
				sendFinishedMessage();
			}
		}
	}

}
