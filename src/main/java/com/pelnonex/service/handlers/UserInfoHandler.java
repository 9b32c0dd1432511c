/*
 * Fetches a user's profile from "user/" and acts on the REQUEST_TYPE extra, which drives both
 * getRequest and requestResult. Types 96 and 97 limit the reply to one field and return only that
 * field to the receiver: events as an int, progress as a Parcelable. Types 99 and 37 fetch the
 * full profile and record it as the last user object in Storage. When that profile belongs to the
 * signed-in user, they also refresh the stored own profile, and the receiver then gets the user
 * id.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;
import com.pelnonex.service.data.UserObject;

import java.net.URL;

public class UserInfoHandler extends RequestHandler {
	private long uid;
	private int requestType;
	
	public UserInfoHandler(Intent intent) {
		super(intent);
		uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("user/", true)
										.add("user", uid);
		// 96: events only, 97: progress only
		if (requestType == 96)
			uriBuilder.add("fields", "events");
		else if (requestType == 97)
			uriBuilder.add("fields", "progress");
		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver != null) {
			UserObject userInfo;
			try {
				userInfo = JacksonParcer.getUserInfoObject(getRequest());
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			if (userInfo == null) {
				sendErrorMessage(null);
			} else {
				if (requestType == 96) {
					Bundle data = new Bundle();
					data.putInt("com.pelnonex.EXTRA_EVENT_COUNT", userInfo.events);
					sendFinishedMessage(data);
				} else if (requestType == 97) {
					// When the progress belongs to the signed-in user, it is also copied into the
					// cached own profile, which keeps that cache in step with the server.
					if (userInfo.id == Storage.instance.getMyId()) {
						Storage.instance.getUserInfo().user.progress = userInfo.progress;
					}
					Bundle data = new Bundle();
					data.putParcelable("com.pelnonex.EXTRA_PROFILE_PROGRESS", userInfo.progress);
					sendFinishedMessage(data);
				} else if (requestType == 99 || requestType == 37) {
					if (userInfo.id == Storage.instance.getMyId()) {
						Storage.instance.refreshUserInfo(userInfo);
					}
					// This is stored for every fetched user, including the signed-in one.
					Storage.instance.setLastUserObject(userInfo);
					Bundle data = new Bundle();
					data.putLong("com.pelnonex.service.EXTRA_UID", userInfo.id);
					sendFinishedMessage(data);
				}
			}
		}
	}

}
