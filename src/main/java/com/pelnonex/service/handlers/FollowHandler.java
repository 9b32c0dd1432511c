/*
 * Follows or unfollows one user and reports the outcome. Success bundles, server-error bundles and
 * parse-failure bundles all echo uid, list position and the new-face flag. requestResult reads the
 * reply as a raw JSON tree. A status of ok in any case counts as success, and an error object
 * becomes a WHPParceException built from its info and code. Nothing is requested when receiver is
 * null.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class FollowHandler extends RequestHandler {

    private int type;
    private long uid;
    /**
     * List position from EXTRA_POSSITION, or -1 when absent; it is only passed back to the
     * receiver.
     */
    private int pos;
    private boolean newFace;

    public FollowHandler(Intent intent) {
        super(intent);
        // 41 is the follow request, anything else unfollows
        type = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", 41);
        uid = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
        pos = intent.getIntExtra("com.pelnonex.service.EXTRA_POSSITION", -1);
        newFace = intent.getBooleanExtra("com.pelnonex.service.EXTRA_NEWFACE", false);
    }

    @Override
    public URL getRequest() {
        URL url;
        if (type == 41) {
            url = new HttpUriBuilder("friends/follow/", true)
                    .add("user", uid)
                    .getURL();
        } else {
            url = new HttpUriBuilder("friends/unfollow/", true)
                    .add("user", uid)
                    .getURL();
        }
        return url;
    }

    @Override
    public void requestResult() {
        if (receiver != null) {
            JsonNode jsn;
            try {
                jsn = JacksonParcer.getJsonNode(getRequest());
            } catch (JacksonParcer.WHPParceException e) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.pelnonex.service.EXTRA_NEWFACE", newFace);
                bundle.putLong("com.pelnonex.service.EXTRA_UID", uid);
                bundle.putInt("com.pelnonex.service.EXTRA_POSSITION", pos);
                sendErrorMessage(e, bundle);
                return;
            }
            // A null tree is reported without the echo bundle.
            if (jsn == null) {
                sendErrorMessage(null);
            } else if (jsn.has("status") && jsn.get("status").asText().equalsIgnoreCase("ok")) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.pelnonex.service.EXTRA_NEWFACE", newFace);
                bundle.putLong("com.pelnonex.service.EXTRA_UID", uid);
                bundle.putInt("com.pelnonex.service.EXTRA_POSSITION", pos);
                sendFinishedMessage(bundle);
            } else if (jsn.has("error")) {
                String info = jsn.get("error").get("info").asText();
                String code = jsn.get("error").get("code").asText();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.pelnonex.service.EXTRA_NEWFACE", newFace);
                bundle.putLong("com.pelnonex.service.EXTRA_UID", uid);
                bundle.putInt("com.pelnonex.service.EXTRA_POSSITION", pos);
                sendErrorMessage(new JacksonParcer.WHPParceException(info, code), bundle);
            }
        }
    }
}
