/*
 * Handles two auth request types. Type 28 signs in with login and password at auth/signin/. Type
 * 112 fetches the current user from auth/me/. The reply is first read as a raw JSON tree, so an
 * "error" object can be reported before any mapping. Otherwise the same tree is mapped to a
 * SignInObject, which is saved as the user info in Storage.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SignInObject;

import java.net.URL;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class SignInHandler extends RequestHandler {
    private String login;
    private String password;
    private int reqType;

    public SignInHandler(Intent intent) {
        super(intent);
        login = intent.getStringExtra("com.pelnonex.service.EXTRA_LOGIN");
        password = intent.getStringExtra("com.pelnonex.service.EXTRA_PASSWORD");
        reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
    }

    @Override
    public URL getRequest() {
        HttpUriBuilder uriBuilder = null;

        switch (reqType) {
            case 28:
                // sign in with login and password
                uriBuilder = new HttpUriBuilder("auth/signin/", false);
                uriBuilder.add("login", login);
                uriBuilder.add("passw", password);
                break;
            case 112:
                // current user info
                uriBuilder = new HttpUriBuilder("auth/me/", true);
                break;
            default:
                throw new IllegalArgumentException("Illegal request type = " + reqType);
        }

        return uriBuilder.getURL();
    }

    /**
     * Walks the JSON tree depth-first through field names and logs the text of each node that has
     * no fields; for {"a":{"b":1}} it logs "1".
     */
    private void printNode(JsonNode node) {
        // Check if there is any more fields (other keys) left
        Iterator<String> keys = node.getFieldNames();

        // Reached a leaf node, printing.
        if (keys == null || !keys.hasNext()) {
            Log.d(getClass().getName(), node.asText());
        }

        // Iterate through all keys and values
        while (keys.hasNext()) {
            String key = keys.next();
            printNode(node.get(key));
        }
    }

    @Override
    public void requestResult() {
        if (receiver == null) return;
        JsonNode response = null;

        try {
            // Uses the raw parser so the error object can be inspected here instead of failing in
            // mapping.
            response = JacksonParcer.getRawJsonNode(getRequest());
        } catch (JacksonParcer.WHPParceException e) {
            Log.d(getClass().getName(), "err");
            sendErrorMessage(e);
            return;
        }

        if (response == null) {
            Log.d(getClass().getName(), "node was null");
            sendErrorMessage(null);
        } else {
            // An error reply stops here: a missing code or info stays an empty string, info
            // becomes the exception message and code the second argument.
            if (response.has("error")) {
                JsonNode error = response.get("error");
                String code = "";
                String info = "";
                if (error.has("code")) {
                    code = error.get("code").asText();
                }
                if (error.has("info")) {
                    info = error.get("info").asText();
                }
                sendErrorMessage(new JacksonParcer.WHPParceException(info, code));
                return;
            }
            SignInObject signInObject = null;
            try {
                // Maps the already fetched tree, so no second request is made.
                signInObject = JacksonParcer.getSignInObject(response);
            } catch (JacksonParcer.WHPParceException e) {
                sendErrorMessage(e);
                return;
            }

            if (signInObject == null) {
                sendErrorMessage(null);
            } else {
                // Only a successfully mapped reply replaces the stored user info.
                Storage.instance.setUserInfo(signInObject);
                sendFinishedMessage();
            }
        }
    }
}
