/*
 * Handles two settings request types, both read from the REQUEST_TYPE extra. Type 48 fetches
 * user/settings/ and copies the settings, social and account parts of the parsed SignInObject into
 * the stored user info. Type 36 sends one named entry with a boolean value to user/settings/set/.
 * For both types, the original Intent's extras go back with the result.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.SignInObject;

import java.net.URL;

/**
 * Settings handler
 */
public class SettingsHandler extends RequestHandler {
    public static final String SETTINGS_OPENGRAPH = "opengraph";

    /**
     * Kept so the caller's own extras can be returned in the result message.
     */
    private final Intent intent;
    private int request;
    private String settingsEntry;
    private String value;

    public SettingsHandler(Intent intent) {
        super(intent);
        this.intent = intent;
        this.request = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
        // 36: set a setting
        if (request == 36) {
            this.settingsEntry = intent.getStringExtra("com.pelnonex.service.EXTRA_SETTINGS_ENTRY");
            // The boolean extra is sent as the string "true" or "false"; an absent extra becomes
            // "false".
            this.value = String.valueOf(intent.getBooleanExtra("com.pelnonex.service.EXTRA_SETTINGS_VALUE", false));
        }
    }

    @Override
    public URL getRequest() {
        HttpUriBuilder uriBuilder;
        // 48: get settings
        if (request == 48) {
            uriBuilder = new HttpUriBuilder("user/settings/", true);
        } else if (request == 36) {
            uriBuilder = new HttpUriBuilder("user/settings/set/", true);
            // The entry name itself is the query parameter key, e.g. entry "opengraph" with true
            // becomes opengraph=true.
            uriBuilder.add(settingsEntry, value);
        } else {
            throw new IllegalArgumentException("Illegal request type: " + request);
        }

        return uriBuilder.getURL();
    }

    @Override
    public void requestResult() {
        if (request == 48) {
            SignInObject signInObject;
            try {
                signInObject = JacksonParcer.getSignInObject(getRequest());
            } catch (JacksonParcer.WHPParceException e) {
                sendErrorMessage(e);
                return;
            }

            // Only when both the parsed object and a stored user info exist are the fields copied
            // and a finished message sent; otherwise no message is sent.
            if (signInObject != null && Storage.instance.getUserInfo() != null) {
                Storage.instance.getUserInfo().settings = signInObject.settings;
                Storage.instance.getUserInfo().social = signInObject.social;
                Storage.instance.getUserInfo().account = signInObject.account;

                sendFinishedMessage(intent.getExtras());
            }
        } else if (request == 36) {
            checkForOkMessage(intent.getExtras());
        }
    }
}
