package com.fenteren.imageControl;

/**
 * Turns a resource id into the android.resource uri the loader works with, and back.
 */
public class Utils {

	/**
	 * Ids are read back from the text after the last slash.
	 */
	private static final String RESOURCE_URI_PREFIX = "android.resource://com.pelnonex/";

	public static String getResourceUri(int resId) {
		return RESOURCE_URI_PREFIX + resId;
	}

	/**
	 * The id is the last path segment, e.g. "android.resource://com.pelnonex/2130837504" gives
	 * 2130837504.
	 */
	public static int getResourceIdByUri(String uri) {
		// Throws NumberFormatException when the last segment is not a number. A string with no
		// slash is parsed whole.
		return Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1));
	}
}
