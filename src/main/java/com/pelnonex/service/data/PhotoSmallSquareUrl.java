/*
 * Lets callers get a small square photo url and a showOk flag.
 */
package com.pelnonex.service.data;

public interface PhotoSmallSquareUrl {
	String getSquareSmallPhotoUrl();

    boolean showOk();
}
