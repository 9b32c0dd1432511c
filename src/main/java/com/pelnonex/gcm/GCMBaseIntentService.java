package com.pelnonex.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base of the service that handles the push service's intents: the answer to a registration
 * request, incoming messages, and the app's own "notification_cleared" intent for a notification
 * the user opened or dismissed. Each arrives in onHandleIntent on the worker thread and goes to
 * the matching callback.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "whp.GCMBaseIntentService";

	static final String ACTION_NOTIFICATION_CLEARED = "notification_cleared";

	private final String senderId;

	protected GCMBaseIntentService(String senderId) {
		// The worker thread is named after the sender id.
		super("GCMIntentService-" + senderId);
		this.senderId = senderId;
	}

	/**
	 * Hands an intent received by a broadcast receiver on to the service class named, in this
	 * package.
	 */
	public static void runIntentInService(Context context, Intent intent, String className) {
		// The component is this app's package plus className, so className must be the full class
		// name.
		intent.setClassName(context, className);
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// IntentService may pass null when the service is restarted after its process died.
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (ACTION_NOTIFICATION_CLEARED.equals(action)) {
			onClearedNotifications(context, intent);
		} else {
			Log.w(TAG, "unexpected intent " + intent + " for sender " + senderId);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		// A registration id takes precedence over the other extras. It is stored before the
		// callback, so getRegistrationId already returns it there.
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			// The old id is read before it is cleared, so onUnregistered gets the id that was
			// dropped.
			String oldId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldId);
		} else {
			// This is reached when neither extra is present; errorId may then be null.
			onError(context, error);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onClearedNotifications(Context context, Intent intent);
}
