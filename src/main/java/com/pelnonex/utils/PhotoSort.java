/*
 * Plain enum of four constants, with no fields or methods of their own.
 */
package com.pelnonex.utils;

public enum PhotoSort {
	TREND,
	DATE,
	LOCATION,
	LIKE;
}
