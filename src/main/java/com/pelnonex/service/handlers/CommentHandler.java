/*
 * Reads a photo id, comment text, request type and related extras from an Intent, then builds and
 * runs one of three comment requests. Type 6 fetches the newest comments into Storage, type 4
 * posts a comment, and type 111 deletes one. requestResult calls getRequest itself, so the URL is
 * built at result time from the fields the constructor set. Outcomes go back to the receiver as a
 * finished or error message, and nothing is requested when no receiver was supplied.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.CommentObject;
import com.pelnonex.service.data.IdNameObject;
import com.pelnonex.service.data.OkObject;

import java.net.URL;
import java.util.ArrayList;

/** 
 * Defines methods to get, add and delete comments for particular photo.
 *
 */
public class CommentHandler extends RequestHandler{
	/**
	 * Defaults to -1 when the extra is absent.
	 */
	private long photoId;
	private String commentText;
	/**
	 * Chooses the branch in both getRequest and requestResult, and -1 falls into their error
	 * branches.
	 */
	private int reqType;
	/**
	 * Used only to echo back in the error data of a failed add.
	 */
	private IdNameObject idNameObject;
	private String commentType;
	/**
	 * Stays -1 when absent, and the delete request rejects that value.
	 */
	private long commentId;
	
	public CommentHandler(Intent intent) {
		super(intent);
		photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
		commentText = intent.getStringExtra("com.pelnonex.service.EXTRA_TEXT");
		reqType  = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		receiver = intent.getParcelableExtra("com.pelnonex.service.RECEIVER");
		idNameObject = intent.getParcelableExtra("com.pelnonex.EXTRA_ID_NAME_OBJECT");
		commentType = intent.getStringExtra("com.pelnonex.EXTRA_COMMENT_TYPE");
		commentId = intent.getLongExtra("com.pelnonex.service.EXTRA_COMMENT_ID", -1);
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder builder = new HttpUriBuilder(null, true);
		// Every request type sends the photo parameter, even when it is -1.
		builder.add("photo", photoId);
		
		if(reqType == 6) {
			// newest comments of the photo, at most 30
			builder.setRequestAddresExtensoin("photo/comments/");
			builder.addPagination(0, 30);
		} else if(reqType == 4) {
			// add a comment
			builder.setRequestAddresExtensoin("photo/comment/add/");
			builder.add("text", commentText);
			// The type parameter is sent only when the extra was present.
			if(commentType != null) {
				builder.add("type", commentType);
			}
		}  else if(reqType == 111) {
			// delete a comment
			builder.setRequestAddresExtensoin("photo/comment/delete/");
			// Delete needs both a real id and non-empty text, so commentId -1 or null text
			// produces "Wrong comment id (-1) or comment text (null)".
			if(commentId != -1 && !TextUtils.isEmpty(commentText)) {
				builder.add("comment", commentId);
				builder.add("text", commentText);
			} else {
				throw new IllegalArgumentException(
						"Wrong comment id (" + commentId + ") or comment text (" + commentText + ")");
			}
		} else {
			throw new IllegalArgumentException("Wrong comment request type! reqType ="+ reqType);
		}
		return builder.getURL();
	}


	@Override
	public void requestResult() {
		// Without a receiver no request is made at all.
		if(receiver != null) {
			if(reqType == 6) {
				ArrayList<CommentObject> list = null;
				try {
					// An IllegalArgumentException from getRequest is not caught here and
					// propagates to the caller.
					list = JacksonParcer.getCommentsObjects(getRequest());
				} catch (JacksonParcer.WHPParceException e) {
					sendErrorMessage(e);
					return;
				}
				if(list == null) {
					sendErrorMessage(null);
				}else {
					// Replaces the stored list rather than appending to it.
					Storage.instance.commentsNewest = list;
					sendFinishedMessage();
				}
			} else if(reqType == 4) {
				CommentObject answer = null;
				try {
					answer = JacksonParcer.getCommentObject(getRequest());
				} catch (JacksonParcer.WHPParceException e) {
					// A failed add returns the id-name object under the same key it arrived with.
					Bundle data = new Bundle();
					data.putParcelable("com.pelnonex.EXTRA_ID_NAME_OBJECT", idNameObject);
					sendErrorMessage(e, data);
					return;
				}
				if(answer == null) {
					sendErrorMessage(null);
				}else {
					sendFinishedMessage();
				}
			} else if(reqType == 111) {
				OkObject answer = null;
				try {
					answer = JacksonParcer.getOkObject(getRequest());
				} catch (JacksonParcer.WHPParceException e) {
					sendErrorMessage(e);
					return;
				}
				if(answer == null) {
					sendErrorMessage(null);
					return;
				}else {
					Bundle b = new Bundle();
					// Success tells the receiver which comment was deleted.
					b.putLong("com.pelnonex.service.EXTRA_COMMENT_ID", commentId);
					sendFinishedMessage(b);
					return;
				}
			} else {
				// Any other type fails here before a request is built.
				throw new IllegalAccessError();
			}
		}
	}
}
