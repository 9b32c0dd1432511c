/*
 * Fetches one of three user lists, chosen by the REQUEST_TYPE extra: the followers or followings
 * of a given user, or "new faces" with no user filter. getRequest maps the type to an endpoint,
 * and requestResult parses the reply into UserObject entries and stores them in Storage. New faces
 * go to newFaces, while followers and followings both go to subscribers, so a followers result
 * replaces a followings result and the other way round. Parse failures and null lists are reported
 * as errors.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.UserObject;

import java.net.URL;
import java.util.List;

public class SubscribersHandler extends RequestHandler {
	int offset, limit;
	private int type;
	private long uid;
	
	public SubscribersHandler(Intent intent) {
		super(intent);
		int page = intent.getIntExtra("com.pelnonex.service.EXTRA_PAGE", -1);
		offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
		limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
		// Page-based paging is used whenever either explicit value is missing: limit becomes 30
		// and offset becomes page*30, so page 2 gives offset 60.
		if (offset == -1 || limit == -1) {
			limit = 30;
			offset = page * limit;
		}
		// The type defaults to 39, the followers list, when the extra is absent.
		type = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", 39);
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
	}
	
	@Override
	public URL getRequest() {
		// 39: followers, 40: followings, 49: new faces
		if (type == 39)
			return new HttpUriBuilder("friends/followers/", true)
							.add("user", uid)
							.addPagination(0, 1000)
							.getURL();
		if (type == 40)
			return new HttpUriBuilder("friends/followings/", true)
							.add("user", uid)
							.addPagination(0, 1000)
							.getURL();
		if (type == 49)
			return new HttpUriBuilder("friends/newfaces/", true)
							.addPagination(0, 1000)
							.getURL();
		// Any other type throws an Error subclass, which a catch (Exception) block does not catch.
		throw new IllegalAccessError();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
			List<UserObject> list = null;
			try {
				Log.d(this.getClass().getName(), "requestURL = " + getRequest().toString());
				list = JacksonParcer.getUserInfoList(getRequest());
				if (list != null)
					Log.d(this.getClass().getName(), "received " + list.size());
				else
					Log.d(this.getClass().getName(), "received null list");
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (list != null) {
				// New faces and followers or followings are stored apart; each reports completion.
				if (type == 49)
					Storage.instance.newFaces = list;
				else {
					Storage.instance.subscribers = list;
				}
				sendFinishedMessage();
			} else {
				sendErrorMessage(null);
			}
		}
	}
}
