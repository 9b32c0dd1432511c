/*
 * Sends an invitation text to a list of contacts and reports it to the service's contact/invite
 * endpoint. For the VK destination, the message is first posted through the VK messages.send
 * method with the intent's token. The service request follows only when that call returns true.
 * Other destinations go straight to the service. On success the receiver gets back the original
 * intent extras.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;
import com.pelnonex.service.data.OkObject;

import java.net.URL;

public class InviteHandler extends RequestHandler {

    private InviteDest dest;
    private String text;
    private boolean serverSending;
    private String contacts;
    private Bundle inBundle;

    private String title;
    private String token;
    private static final String PHOTO_ID = "photo-43342060_301092059";

    public InviteHandler(Intent intent) {
        super(intent);
        inBundle = intent.getExtras();
        // Requires the intent to carry extras and EXTRA_DESTINATION to hold a serialized
        // InviteDest.
        dest = (InviteDest) intent.getExtras().getSerializable("com.pelnonex.service.EXTRA_DESTINATION");
        text = intent.getStringExtra("com.pelnonex.service.EXTRA_TEXT");
        serverSending = intent.getBooleanExtra("com.pelnonex.service.EXTRA_SERVER", false);
        contacts = intent.getStringExtra("com.pelnonex.service.EXTRA_UIDS");
        // Title and token are read only for VK; the token becomes the access_token of the VK call.
        if (dest == InviteDest.VK) {
            title = intent.getStringExtra("com.pelnonex.service.EXTRA_TITLE");
            token = intent.getStringExtra("com.pelnonex.service.EXTRA_TOKEN");
        }
    }

    @Override
    public URL getRequest() {
        HttpUriBuilder hu = new HttpUriBuilder("contact/invite/", true);
        hu.add("text", text);
        // type is the enum name in lower case: EMAIL gives email.
        hu.add("type", dest.toString().toLowerCase());
        hu.add("send", String.valueOf(serverSending));
        hu.add("contact", contacts);
        URL url = hu.getURL();
        return url;
    }

    private URL getVkRequest() {
        // isAuthNeed is false, so no service auth string is added, though lang and ts are still
        // appended.
        HttpUriBuilder hu = new HttpUriBuilder("messages.send", false);
        // Replaces the service base so that messages.send is appended to the VK method path.
        hu.setBaseApiPath("https://api.vk.com/method/");
        hu.add("uids", contacts);
        hu.add("message", text);
        hu.add("attachment", PHOTO_ID);
        hu.add("access_token", token);

        return hu.getURL();
    }

    @Override
    public void requestResult() {
        if (receiver != null) {
            if (dest == InviteDest.VK) {
                requestResultVk();
            } else {
                requestResultDefault();
            }
        }
    }

    // sends the invite through VK first, then reports it to the server
    private void requestResultVk() {
        boolean done;
        try {
            done = JacksonParcer.sendVkInvite(getVkRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }
        if (done) {
            requestResultDefault();
        } else {
            sendErrorMessage(null);
        }
    }

    private void requestResultDefault() {
        OkObject ok;
        try {
            ok = JacksonParcer.getOkObject(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }
        if (ok == null) {
            sendErrorMessage(null);
        } else {
            sendFinishedMessage(inBundle);
        }
    }

    public  enum InviteDest {
        FB, TW, VK, SMS, EMAIL ;

        /**
         * Matches the constant name without regard to case: "sms" gives SMS, and a name that
         * matches none gives null.
         */
        public static InviteDest fromString(String name) {
            for(InviteDest i: InviteDest.values()) {
                if (i.name().equalsIgnoreCase(name)) return i;
            }
            return null;
        }
    }
}
