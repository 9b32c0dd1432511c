/*
 * Declares static calls that take a context and token, and a callback interface reporting a
 * boolean permission result.
 */
package com.pelnonex.service;

import android.content.Context;

public class FBGraph {

	public static void isPermissionsOk(Context context, String fbToken, OnPermissionChecked permissionChecker) {
	}

	public static void sendGraphEvent(Context context, String fbToken, int eventType, int content) {
	}

	public interface OnPermissionChecked {
		void onPermissionChecked(boolean isOk);
	}
	
}
