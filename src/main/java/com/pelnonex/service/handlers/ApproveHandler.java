/*
 * Runs one of three photo approval requests, chosen by the request type in the starting Intent.
 * Type 117 loads the current user's photos awaiting approval into the shared Storage, 119 sends a
 * vote on a photo, and 120 sets a photo's approval status and drops that photo from the stored
 * list. getRequest builds the URL for the type, and requestResult fetches and parses it, then
 * reports to the receiver through the base class's finished or error messages.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.OkObject;
import com.pelnonex.service.data.PhotoObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class ApproveHandler extends RequestHandler {

	private int reqType;
    private long photoId;
    private int vote;
    private String approveStatus;
	
	public ApproveHandler(Intent intent) {
		super(intent);
		// A missing type stays -1, which makes getRequest throw IllegalArgumentException, and
		// requestResult too when a receiver is set.
		reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
		vote = intent.getIntExtra("com.pelnonex.EXTRA_VOTE", 0);
		approveStatus = intent.getStringExtra("com.pelnonex.EXTRA_APPROVE_STATUS");
	}

	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = null;
		switch (reqType) {
		case 117:
			uriBuilder = new HttpUriBuilder("photo/approve/my/", true);
			break;
		case 119:
			uriBuilder = new HttpUriBuilder("photo/approve/", true);
			uriBuilder.add("photo", photoId);
			uriBuilder.add("vote", vote);
			break;
		case 120:
			uriBuilder = new HttpUriBuilder("photo/approve/status/", true);
			uriBuilder.add("photo", photoId);
			uriBuilder.add("status", approveStatus);
			break;
		default:
			throw new IllegalArgumentException("Illegal req type = " + reqType);
		}
		return uriBuilder.getURL();
	}
	
	@Override
	public void requestResult() {
		// Without a receiver, no request is sent at all.
		if (receiver != null) {
			switch (reqType) {
			case 117:
				requestGetMyApprovePhotos();
				break;
			case 119:
				requestApprove();
				break;
			case 120:
				requestSetApproveStatus();
				break;
			default:
				throw new IllegalArgumentException("Illegal req type = " + reqType);
			}
		}
	}

    private void requestGetMyApprovePhotos() {
        ArrayList<PhotoObject> approvePhotoList = null;
        try {
            approvePhotoList = JacksonParcer.getApprovePhotoList(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }
        // A null list with no exception is still reported as an error, and Storage is left
        // unchanged.
        if (approvePhotoList == null) {
            sendErrorMessage(null);
        } else {
            Storage.instance.setMyApprovePhotos(approvePhotoList);
            sendFinishedMessage();
        }
    }

    private void requestSetApproveStatus() {
        OkObject ok_obj = null;
        try {
            ok_obj = JacksonParcer.getOkObject(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }
        if (ok_obj == null) {
            sendErrorMessage(null);
            return;
        }
        // Removes only the first stored photo whose id matches, using the iterator so the list is
        // not changed while it is being looped; if no photo matches, the list is written back
        // unchanged.
        ArrayList<PhotoObject> approvePhotos = Storage.instance.getMyApprovePhotos();
        Iterator<PhotoObject> i = approvePhotos.iterator();
        while (i.hasNext()) {
            PhotoObject photo = i.next();
            if (photo.id == photoId) {
                i.remove();
                break;
            }
        }
        Storage.instance.setMyApprovePhotos(approvePhotos);
        sendFinishedMessage();
    }

    private void requestApprove() {
        OkObject ok_obj = null;
        try {
            ok_obj = JacksonParcer.getOkObject(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            // The photo id goes back with both the success and the parse failure so the receiver
            // can tell which photo's vote ended; the error for a null result below carries no id.
            Bundle resultData = new Bundle();
            resultData.putLong("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
            sendErrorMessage(e, resultData);
            return;
        }
        if (ok_obj != null) {
            Bundle resultData = new Bundle();
            resultData.putLong("com.pelnonex.service.EXTRA_PHOTO_ID", photoId);
            sendFinishedMessage(resultData);
        } else {
            sendErrorMessage(null);
        }
    }
}
