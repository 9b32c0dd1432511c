/*
 * Sets a login and password on the current account through auth/set_login_passw/. An "ok" status
 * sends both values back to the receiver in a bundle. An "error" object becomes a
 * WHPParceException built from its info and code.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;

import com.pelnonex.JacksonParcer;

import java.net.URL;

import org.codehaus.jackson.JsonNode;

public class SetEmailHandler extends RequestHandler {

    private String login;
    private String password;

    public SetEmailHandler(Intent intent) {
        super(intent);
        login = intent.getStringExtra("com.pelnonex.service.EXTRA_LOGIN");
        password = intent.getStringExtra("com.pelnonex.service.EXTRA_PASSWORD");
    }

    @Override
    public URL getRequest() {
        HttpUriBuilder uriBuilder = new HttpUriBuilder("auth/set_login_passw/", true);
        uriBuilder.add("login", login);
        uriBuilder.add("passw", password);

        return uriBuilder.getURL();
    }

    @Override
    public void requestResult() {
        if (receiver == null) return;

        JsonNode node = null;

        try {
            node = JacksonParcer.getJsonNode(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        if (node == null) {
            sendErrorMessage(null);
        } else if (node.has("status") && node.get("status").asText().equalsIgnoreCase("ok")) {
            Bundle bundle = new Bundle();
            bundle.putString("com.pelnonex.service.EXTRA_PASSWORD", password);
            bundle.putString("com.pelnonex.service.EXTRA_LOGIN", login);
            sendFinishedMessage(bundle);
        } else if (node.has("error")){
            // The error's info becomes the exception message and its code the second argument.
            String response = node.get("error").get("info").asText();
            String code = node.get("error").get("code").asText();
            sendErrorMessage(new JacksonParcer.WHPParceException(response, code));
        }
    }

}
