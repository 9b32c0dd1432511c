package com.pelnonex.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The Facebook app-install ping sent when the app starts. The Facebook service is not part of this
 * build, so the ping ends in a log line naming the package it was for.
 */
public class FBIAppInstall {

	private static final String TAG = "whp.FBIAppInstall";

	/**
	 * The context is used only for the package name in the log line.
	 */
	public static void onInstall(Context context) {
		Log.d(TAG, "app install: " + context.getPackageName());
	}
}
