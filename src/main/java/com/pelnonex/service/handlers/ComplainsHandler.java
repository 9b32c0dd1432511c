/*
 * Sends a complaint about a photo or a user and reports whether the server answered with an OK
 * object. The type extra chooses the target: 0 reports a photo and 1 reports a user. Any other
 * type makes getRequest throw IllegalArgumentException, which requestResult does not catch. On
 * success, all of the Intent's extras are sent back unchanged.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.service.data.OkObject;

import java.net.URL;

public class ComplainsHandler extends RequestHandler {
	private int type;
	private long id;
	private String reason;
	private Bundle inputData;

	public ComplainsHandler(Intent intent) {
		super(intent);
		type = intent.getIntExtra("com.pelnonex.EXTRA_COMPLAINT_TYPE", -1);
		id = intent.getLongExtra("com.pelnonex.EXTRA_COMPLAINT_ITEM_ID", -1);
		reason = intent.getStringExtra("com.pelnonex.EXTRA_COMPLAINT_REASON");
		// Keeps all extras so the finished message can return them as they arrived.
		inputData = intent.getExtras();
	}

	@Override
	protected URL getRequest() {
		HttpUriBuilder builder;
		// 0: report a photo, 1: report a user
		if (type == 0) {
			builder = new HttpUriBuilder("complaint/photo/", true);
			builder.add("photo", id);
			builder.add("reason", reason);
		} else if(type == 1) {
			builder = new HttpUriBuilder("complaint/user/", true);
			builder.add("user", id);
			builder.add("reason", reason);
		} else {
			throw new IllegalArgumentException("Illegal report type = " +type);
		}
		return builder.getURL();
	}

	@Override
	public void requestResult() {
		OkObject answer = null;
		try {
			answer = JacksonParcer.getOkObject(getRequest());
		} catch (JacksonParcer.WHPParceException e) {
			sendErrorMessage(e);
			return;
		}
		if(answer == null) {
			sendErrorMessage(null);
		}else {
			// The caller gets back exactly what it sent, such as type, item id and reason.
			sendFinishedMessage(inputData);
		}
	}

}
