/*
 * Turns a like-related intent into one of two server calls, chosen by the request type: code 7
 * sets or clears the user's like on a photo, and code 8 fetches the photo's likes. The constructor
 * copies the extras into fields, getRequest builds the URL from them, and requestResult runs it
 * and reports back through the receiver. A fetched likes list is stored in the shared Storage
 * singleton.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.LikesObject;

import java.net.URL;

public class LikeHandler extends RequestHandler {

	/**
	 * Starts at -1 and stays there when the intent lacks the extra; getRequest then throws
	 * IllegalArgumentException.
	 */
	private int requestType = -1;
	
	private long photoId;
	private boolean isLike;
	private int pos;
	private IdNameObject idNameObject;
	private boolean inRate;
	
	public LikeHandler(Intent intent) {
		super(intent);
		photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
		pos = intent.getIntExtra("com.pelnonex.service.EXTRA_POSSITION", -1);
		isLike = intent.getBooleanExtra("com.pelnonex.service.EXTRA_IS_LIKED", false);
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		idNameObject = (IdNameObject) intent.getParcelableExtra("com.pelnonex.EXTRA_ID_NAME_OBJECT");
		inRate = intent.getBooleanExtra("com.pelnonex.EXTRA_IN_RATE", false);
		Log.d(getClass().getName(), "got pos   = " + pos);
		receiver = (ResultReceiver) intent.getParcelableExtra("com.pelnonex.service.RECEIVER");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder(null, true);
		builder.add("photo", photoId);
		switch (requestType) {
		case 7:
			builder.setRequestAddresExtensoin("photo/like/");
			// The flag is sent as an integer, so true gives like=1 and false gives like=0.
			builder.add("like", isLike ? 1 : 0);
			// in_rate is added only when true; a false value is left off the query entirely.
			if (inRate) {
				builder.add("in_rate", inRate);
			}
		break;
			
		case 8:
			builder.setRequestAddresExtensoin("photo/likes/");
		break;
		
		default: throw new IllegalArgumentException("Wrong request type in intent! Got Request Type code = "+requestType);
		}
		return builder.getURL();
	}
	
	@Override
	public void requestResult() {
		if (receiver != null){
			if (requestType == 8){
				LikesObject likesObject = null;
				try {
					likesObject = JacksonParcer.getLikesObject(getRequest());
				} catch (JacksonParcer.WHPParceException e) {
					sendErrorMessage(e);
					return;
				}
				if (likesObject == null) {
					sendErrorMessage(null);
				} else {
					Storage.instance.likesNewest = likesObject;
					sendFinishedMessage();
				}
			} else if (requestType == 7){
				// The result echoes the input extras under the same keys, which lets the receiver
				// match the answer to its photo and list position.
				Bundle result = new Bundle();
				result.putLong("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
				result.putInt("com.pelnonex.service.EXTRA_POSSITION", pos);
				result.putBoolean("com.pelnonex.service.EXTRA_IS_LIKED", isLike);
				result.putParcelable("com.pelnonex.EXTRA_ID_NAME_OBJECT", idNameObject);
				requestAndHandleOkObject(result);
			} else {
				throw new IllegalAccessError();
			}
		}
	}

}
