/*
 * Registers a new account at auth/signup/ with login, password, first name and an optional last
 * name. The reply can take three shapes, checked in this order. A "status" (with optional "state")
 * is sent back in a bundle without storing anything. A "user" is mapped to a SignInObject and
 * saved in Storage. An "error" becomes a WHPParceException. Jackson parse, mapping and I/O
 * failures are wrapped into a WHPParceException whose code is the exception's class name.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SignInObject;

import java.io.IOException;
import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SignUpHandler extends RequestHandler {

    private String login;
    private String password;
    private String first_name;
    private String last_name;

    public SignUpHandler(Intent intent) {
        super(intent);
        login = intent.getStringExtra("com.pelnonex.service.EXTRA_LOGIN");
        password = intent.getStringExtra("com.pelnonex.service.EXTRA_PASSWORD");
        first_name = intent.getStringExtra("com.pelnonex.service.EXTRA_FNAME");
        last_name = intent.getStringExtra("com.pelnonex.service.EXTRA_LNAME");
    }

    @Override
    public URL getRequest() {
        HttpUriBuilder uriBuilder = new HttpUriBuilder("auth/signup/", false);
        uriBuilder.add("login", login);
        uriBuilder.add("passw", password);
        uriBuilder.add("first_name", first_name);
        // The last name is sent only when present; the first name is always added.
        if (last_name != null) uriBuilder.add("last_name", last_name);

        return uriBuilder.getURL();
    }

    @Override
    public void requestResult() {
        if (receiver == null) return;
        SignInObject userInfo = null;
        JsonNode node = null;

        try {
            // The inner try catches Jackson and I/O exceptions from mapping, the outer one the
            // WHPParceException that getJsonNode can throw.
            try {
                node = JacksonParcer.getJsonNode(getRequest());
                Log.d(getClass().getName(), "node = " + node.toString());
                // Status takes precedence, so a reply with both "status" and "user" reports only
                // the status and stores no user.
                if (node.has("status")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.pelnonex.service.EXTRA_STATUS", node.get("status").asText());
                    if (node.has("state")) {
                        bundle.putString("com.pelnonex.service.EXTRA_STATE", node.get("state").asText());
                    }
                    sendFinishedMessage(bundle);
                    return;
                } else if (node.has("user")) {
                    ObjectMapper mapper = JacksonParcer.getMapper();
                    // Converts the already parsed tree into a SignInObject with the shared mapper.
                    userInfo = (SignInObject) mapper.readValue(node, new TypeReference<SignInObject>(){});
                } else if (node.has("error")) {
                    JsonNode error = node.get("error");
                    // The exception gets the error's code when present, otherwise the error node's
                    // whole text.
                    sendErrorMessage(new JacksonParcer.WHPParceException(error.has("code") ? error.get("code").asText() : error.asText()));
                    return;
                }
            } catch (JsonParseException e) {
                sendErrorMessage(new JacksonParcer.WHPParceException(e.getMessage(), e.getClass().getCanonicalName()));
                return;
            } catch (JsonMappingException e) {
                sendErrorMessage(new JacksonParcer.WHPParceException(e.getMessage(), e.getClass().getCanonicalName()));
                return;
            } catch (IOException e) {
                sendErrorMessage(new JacksonParcer.WHPParceException(e.getMessage(), e.getClass().getCanonicalName()));
                return;
            }
        } catch (JacksonParcer.WHPParceException e) {
            sendErrorMessage(e);
            return;
        }

        // Reached with null when mapping gave nothing or the reply had none of "status", "user" or
        // "error".
        if (userInfo == null) {
            sendErrorMessage(null);
        } else {
            Storage.instance.setUserInfo(userInfo);
            sendFinishedMessage();
        }
    }

}
