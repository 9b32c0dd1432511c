/*
 * Requests a short URL for a user id from user/url/. A "url" field in the reply goes back in a
 * bundle. Otherwise the reply's text becomes the message of a WHPParceException with an empty
 * code.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class ShortLinkHandler extends RequestHandler {
    private String uid;

    public ShortLinkHandler(Intent intent) {
        super(intent);
        // The user id is read as a String extra here.
        uid = intent.getStringExtra("com.pelnonex.service.EXTRA_UID");
    }


    @Override
    public URL getRequest() {
        HttpUriBuilder uriBuilder = new HttpUriBuilder("user/url/", true);
        uriBuilder.add("id", uid);
        // short=1 is sent on every request, so a short form is always asked for.
        uriBuilder.add("short", 1);

        return uriBuilder.getURL();
    }

    @Override
    public void requestResult() {
        if (receiver == null) return;

        JsonNode url = null;
        try {
            url = JacksonParcer.getJsonNode(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (url == null) {
            sendErrorMessage(null);
        } else if (url.has("url")) {
            Bundle bundle = new Bundle();
            bundle.putString("com.pelnonex.service.EXTRA_URL", url.get("url").asText());
            sendFinishedMessage(bundle);
        } else {
            String response = url.asText();
            sendErrorMessage(new JacksonParcer.WHPParceException(response, ""));
        }
    }

}
