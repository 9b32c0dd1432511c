/*
 * Finds when a user was last active through "user/last_activity/" and caches the value in Storage
 * by user id. It then sends the value to the receiver together with the request type and user id,
 * which lets the receiver match the answer to its query.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.JacksonParcer.WHPParceException;
import com.pelnonex.Storage;

import java.net.URL;

public class UserLastActivityHandler extends RequestHandler {
	private int reqType;
	private long uid;

	public UserLastActivityHandler(Intent extras) {
		super(extras);
		reqType = extras.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		// The uid defaults to -1 when absent, and that value is still sent as the "user"
		// parameter.
		uid = extras.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder("user/last_activity/", true)
										.add("user", uid);
		return builder.getURL();
	}

	@Override
	public void requestResult() {
		if(receiver != null) {
			Integer lastActivity;
			try {
				lastActivity = JacksonParcer.getUserLastActivity(getRequest());
				if (lastActivity == null)
					return;
			} catch (WHPParceException e) {
				sendErrorMessage(e);
				return;
			}
			Storage.instance.setUserLastActivity(uid, lastActivity);
			Bundle bundle = new Bundle();
			bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
			bundle.putLong("com.pelnonex.service.EXTRA_UID", uid);
			bundle.putInt("com.pelnonex.service.EXTRA_TEXT", lastActivity);
			// The reply goes straight through the receiver with result code 3, not through
			// sendFinishedMessage, and the activity value is stored as an int under the EXTRA_TEXT
			// key.
			receiver.send(3, bundle);
		}
	}
}
