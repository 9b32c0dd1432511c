/*
 * Asks the server to share a photo to a social network. The request type maps to a short network
 * name: 16 to "tw", 52 to "vk", 15 to "fb". That name, the photo id and send=1 go to photo/share/.
 * The reply is checked with checkForOkMessage.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.ResultReceiver;

import java.net.URL;

public class ShareServerSideHandler extends RequestHandler {
	long photoId = -1;
    private int reqType;
    private String social;

    public ShareServerSideHandler(Intent intent) {
        super(intent);
        reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
        // Any other request type leaves social null.
        if (reqType == 16) {
            social = "tw";
        } else if (reqType == 52) {
			social = "vk";
		} else if (reqType == 15) {
            social = "fb";
        }
        // The receiver is set here from the RECEIVER extra.
        receiver = (ResultReceiver) intent.getParcelableExtra("com.pelnonex.service.RECEIVER");
        photoId = intent.getLongExtra("com.pelnonex.service.EXTRA_PHOTO_ID", -1);
	}
	
	@Override
	public URL getRequest() {
		HttpUriBuilder uriBuilder = new HttpUriBuilder("photo/share/", true);
		uriBuilder.add("photo", photoId);
        uriBuilder.add("send", 1);
        uriBuilder.add("social", social);

		return uriBuilder.getURL();
	}

	@Override
	public void requestResult() {
		if (receiver == null) return;
		checkForOkMessage();
	}
}
