package com.pelnonex.analytics;

import android.util.Log;

/**
 * Install, login and registration pings for app-install tracking. The tracking service is not
 * part of this build, so each ping ends in a log line. Callers reach the one tracker as MAT.a.
 */
public class MAT {

	private static final String TAG = "whp.MAT";

	public static MAT a = new MAT();

	/**
	 * No state is kept; every call logs one line, repeated calls included.
	 */
	public void onInstall() {
		Log.d(TAG, "install");
	}

	public void onLogin() {
		Log.d(TAG, "login");
	}

	public void onRegister() {
		Log.d(TAG, "registration");
	}
}
