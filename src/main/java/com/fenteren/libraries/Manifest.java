/*
 * Exposes two permission name strings as constants in a nested permission class.
 */
package com.fenteren.libraries;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.pelnonex.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.pelnonex.permission.MAPS_RECEIVE";
	}
}
