package com.pelnonex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelnonex.activity.WebAuthActivity;
import com.pelnonex.service.DetachableResultsReceiver;

import org.scribe.model.Token;

/**
 * Checks whether the app may post to the user's Facebook timeline (Open Graph). The saved Facebook
 * token is checked with Facebook for the publish permission (request type 47); when there is no
 * such token or it lacks the permission, and the caller allows asking, the Facebook login is
 * shown to ask for it. onCheckFinished is called only when posting is allowed; the owner then
 * switches Open Graph posting on. The owning activity passes its activity results on to
 * onActivityResult.
 */
public class OpenGraphChecker {

	private static final String TAG = "whp.OpenGraphChecker";

	/**
	 * Request code of the Facebook login started for the publish permission.
	 */
	private static final int REQUEST_CODE_PERMISSION = 88;

	public interface OnCheckedListener {
		void onCheckStarted();

		void onCheckFinished();
	}

	private final Activity activity;
	private final OnCheckedListener listener;
	/**
	 * The Handler binds to the constructing thread's looper, so answers arrive on that thread.
	 */
	private final DetachableResultsReceiver receiver = new DetachableResultsReceiver(new Handler());
	private boolean askUser;

	public OpenGraphChecker(Activity activity, OnCheckedListener listener) {
		this.activity = activity;
		this.listener = listener;
		receiver.setListener(new DetachableResultsReceiver.OnReceiveResultListener() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// Allowed needs both code 3 and EXTRA_OPENGRAPH true in the answer.
				boolean allowed = resultCode == 3 && resultData != null
						&& resultData.getBoolean("com.pelnonex.service.EXTRA_OPENGRAPH");
				Log.d(TAG, "permission check answered " + resultCode + ", allowed = " + allowed);
				if (allowed) {
					OpenGraphChecker.this.listener.onCheckFinished();
				} else if (askUser) {
					askForPermission();
				}
			}
		});
	}

	/**
	 * @param askUser whether the Facebook login may be shown when the permission is missing;
	 *                without it a missing permission ends the check quietly
	 */
	public void check(boolean askUser) {
		this.askUser = askUser;
		// Marked checked even when the check ends early below.
		Storage.instance.openGraphChecked = true;
		// Without asking, only a linked Facebook account is checked.
		if (!askUser && !Storage.instance.isLinkedFb()) {
			Log.d(TAG, "no facebook account linked");
			return;
		}
		// A refusal or a cancelled login calls nothing after this, so the listener gets no
		// onCheckFinished then.
		listener.onCheckStarted();
		Token token = Storage.instance.getFbToken();
		if (token != null) {
			activity.startService(Intents.getOpenGraphCheckerIntent(activity, receiver, token.getToken()));
		} else if (askUser) {
			askForPermission();
		} else {
			Log.d(TAG, "no facebook token to check");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes belong to the owning activity.
		if (requestCode != REQUEST_CODE_PERMISSION) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			listener.onCheckFinished();
		} else {
			Log.d(TAG, "facebook login for the publish permission cancelled");
		}
	}

	private void askForPermission() {
		Intent intent = new Intent(activity, WebAuthActivity.class);
		intent.putExtra("com.pelnonex.service.EXTRA_AUTH_PROVIDER", 2); // provider 2 is Facebook
		intent.putExtra("com.pelnonex.service.EXTRA_OPENGRAPH", true);
		activity.startActivityForResult(intent, REQUEST_CODE_PERMISSION);
	}
}
