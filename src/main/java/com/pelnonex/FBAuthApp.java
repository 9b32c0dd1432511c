package com.pelnonex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Sign-in through the installed Facebook app. Its result comes back to the caller's
 * onActivityResult under the given request code, with the token in "access_token" or the reason
 * in "error".
 */
public class FBAuthApp {

	private static final String FB_APP_ID = "YOUR_FB_APP_ID";
	private static final String FB_PERMISSIONS = "email,publish_actions";

	/**
	 * Returns false, starting nothing, when no Facebook app on the device can sign in.
	 */
	public static boolean startFbApp(Activity activity, int requestCode) {
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", FB_APP_ID);
		intent.putExtra("scope", FB_PERMISSIONS);
		// The package or its activity may be missing; false is returned before anything starts.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
