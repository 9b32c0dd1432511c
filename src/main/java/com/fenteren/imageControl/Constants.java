package com.fenteren.imageControl;

/**
 * Constants for Image loading framework
 */
class Constants
{

	/** Indicates whether output logs will be enabled for debugging **/
	static boolean DEBUG = false;
	/** Log output tag */
    static String LOG_TAG = "dsm.BitmapCache";
	/** Default delay that is used if drawable is still held by a view after a drawable is removed from the cache. */
	static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MS = 2000;

	/**
	 * Bounds for the recycle delay; the 2000 ms default lies between them.
	 */
	public static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MIN_MS = 1000; //1 second
	public static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MAX_MS = 5000; //5 second

}
