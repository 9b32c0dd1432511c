/*
 * Bans or unbans one user by uid, choosing the endpoint from the ban extra, and on success hands
 * the caller's own extras back to the receiver.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.service.data.OkObject;

import java.net.URL;

public class BanHandler extends RequestHandler {

	private Bundle inData;
	private long uid;
	private boolean ban;
	
	public BanHandler(Intent intent) {
		super(intent);
		inData = intent.getExtras();
		// Only request type 78 is accepted; any other value, a missing one included, makes the
		// constructor throw.
		int request = inData.getInt("com.pelnonex.service.REQUEST_TYPE", -1);
		if (request != 78) {
			throw new IllegalArgumentException("Illegal request type = " + request);
		}
		uid = inData.getLong("com.pelnonex.service.EXTRA_UID", -1);
		ban = inData.getBoolean("com.pelnonex.EXTRA_BAN", false);
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = null;
		if (ban) { 
			uriBuilder = new HttpUriBuilder("user/ban/", true);
		} else {
			uriBuilder = new HttpUriBuilder("user/unban/", true);
		}
		uriBuilder.add("user", uid);
		return uriBuilder.getURL();
	}
	
	@Override
	public void requestResult() {
		OkObject ok_obj = null;
		try {
			ok_obj = JacksonParcer.getOkObject(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e);
			return;
		}
		// Success is judged only by receiving a non-null ok object; its contents are not read.
		if (ok_obj == null) {
			sendErrorMessage(null);
		} else {
			sendFinishedMessage(inData);
		}
	}

}
