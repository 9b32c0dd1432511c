package com.pelnonex.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Registers the app with the push service and keeps the registration id it gave. Requests go to
 * the push service's package as service intents; its answers come back as intents that
 * GCMBaseIntentService handles. The push service itself is not part of this app.
 */
public final class GCMRegistrar {

	private static final String TAG = "whp.GCMRegistrar";

	/** The package of the push service on the device. */
	static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	/**
	 * These action and extra names are the ones the push service uses, so they must not change.
	 */
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_APPLICATION = "app";
	static final String EXTRA_SENDER = "sender";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	/**
	 * A private preferences file holds only the registration id.
	 */
	private static final String PREFERENCES = "com.pelnonex.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * @throws UnsupportedOperationException when the device has no push service
	 */
	public static void checkDevice(Context context) {
		try {
			// Flags 0 asks only whether the package is installed.
			context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
		}
	}

	/**
	 * @throws IllegalStateException when the manifest lacks the permission that lets the push
	 *                               service deliver messages to this package only
	 */
	public static void checkManifest(Context context) {
		// For package com.pelnonex this is "com.pelnonex.permission.C2D_MESSAGE".
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// The "" default matches what an unregistration stores, so both mean not registered.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTER);
		// Naming the package makes the service intent explicit. Newer Android versions reject
		// implicit service intents.
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION, appPendingIntent(context));
		// Sender ids are joined with commas: "a" and "b" become "a,b"; no ids become "".
		intent.putExtra(EXTRA_SENDER, TextUtils.join(",", senderIds));
		Log.d(TAG, "registering with senders " + intent.getStringExtra(EXTRA_SENDER));
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_UNREGISTER);
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		intent.putExtra(EXTRA_APPLICATION, appPendingIntent(context));
		Log.d(TAG, "unregistering");
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		// apply writes to disk later, but getRegistrationId sees the new value at once.
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	/**
	 * Tells the push service which package asks; it is never sent.
	 */
	private static PendingIntent appPendingIntent(Context context) {
		// Newer Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE to be given. Request code
		// 0 and an empty intent give the same PendingIntent on every call.
		return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
