/*
 * Turns each app event into a name plus string parameters and writes it out through logEvent.
 * Single-parameter events get their map from params, and events with more parameters add to that
 * same mutable map. onStart and onStop log only the context's class name and keep no session
 * state. Enum and boolean arguments pass through String.valueOf, so a null enum is logged as
 * "null" rather than throwing.
 */
package com.pelnonex.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics events. The analytics service they were reported to is not part of this
 * build, so each event ends in a log line (tag "whp.Flurry") with its name and parameters.
 * The enums are the app's own values: UploadTask keeps PhotoSource and CameraSource and parcels
 * them by name, so their constant names must not change.
 */
public class Flurry {

	private static final String TAG = "whp.Flurry";

	public enum PhotoSource {
		Camera, Library
	}

	public enum CameraSource {
		Add_photo, Take_photo
	}

	public enum RegistrationProvider {
		Mail, Fb, Tw, VK
	}

	public enum LinkScreen {
		other, settings, link_registr
	}

	public enum LinkProv {
		Facebook, Twitter, VK
	}

	public enum ShareDest {
		Email, Facebook
	}

	public static void onStart(Context context) {
		Log.d(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onStop(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void onLogin() {
		// A null map makes logEvent print the event name alone.
		logEvent("Login", null);
	}

	public static void onConfirmURLAuth() {
		logEvent("Confirm URL auth", null);
	}

	public static void onRegisterLinkDone() {
		logEvent("Register link done", null);
	}

	public static void onViewAuthScreen() {
		logEvent("View auth screen", null);
	}

	public static void onSignInNextTap() {
		logEvent("Sign in next tap", null);
	}

	public static void onShowEnterNameSurname() {
		logEvent("Show enter name surname", null);
	}

	public static void onShowConfirmEmail() {
		logEvent("Show confirm email", null);
	}

	public static void onConfirmRegOkTap() {
		logEvent("Confirm registration ok tap", null);
	}

	public static void onAuthButtonTap(RegistrationProvider provider) {
		logEvent("Auth button tap", params("provider", provider));
	}

	public static void onRegistred(RegistrationProvider provider) {
		logEvent("Registered", params("provider", provider));
	}

	public static void onSocialLinked(LinkScreen screen, LinkProv provider) {
		// The remaining pairs go into the map params returned. Being a HashMap, its key order in
		// the log is not fixed.
		Map<String, String> p = params("screen", screen);
		p.put("provider", String.valueOf(provider));
		logEvent("Social linked", p);
	}

	public static void onSharePhoto(ShareDest destination) {
		logEvent("Share photo", params("destination", destination));
	}

	public static void onPostPhoto(PhotoSource photoSource, CameraSource cameraSource, boolean hasTitle,
			boolean hasLocation, boolean hasFilter) {
		Map<String, String> p = params("photo source", photoSource);
		p.put("camera source", String.valueOf(cameraSource));
		// Booleans are logged as "true" or "false".
		p.put("title", String.valueOf(hasTitle));
		p.put("location", String.valueOf(hasLocation));
		p.put("filter", String.valueOf(hasFilter));
		logEvent("Post photo", p);
	}

	private static Map<String, String> params(String key, Object value) {
		Map<String, String> p = new HashMap<String, String>();
		p.put(key, String.valueOf(value));
		return p;
	}

	private static void logEvent(String event, Map<String, String> params) {
		// The map's own toString supplies the text, so onSharePhoto(Email) logs "Share photo
		// {destination=Email}".
		Log.d(TAG, params == null ? event : event + " " + params);
	}
}
