package com.pelnonex;

import android.app.Activity;
import android.util.Log;

/**
 * Sign-in through the installed Facebook app. The Facebook app's sign-in is not part of this build
 * (the app id in the code is a placeholder), so no Facebook app is started and the callers fall
 * back to the web sign-in of WebAuthActivity.
 */
public class FBAuthApp {

	private static final String TAG = "whp.FBAuthApp";

	/**
	 * @return whether the Facebook app was started; its answer would come back to the activity
	 *         under requestCode
	 */
	public static boolean startFbApp(Activity activity, int requestCode) {
		Log.d(TAG, "no Facebook app sign-in in this build; request " + requestCode + " from "
				+ activity.getClass().getSimpleName() + " goes to the web sign-in");
		return false;
	}
}
