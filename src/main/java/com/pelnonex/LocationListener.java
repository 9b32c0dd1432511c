package com.pelnonex;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the latest fix of one location provider. Storage holds one per provider it listens to;
 * screens register them with LocationManager and Storage.getCurrentLocation reads current().
 */
public class LocationListener implements android.location.LocationListener {

	private static final String TAG = "whp.LocationListener";

	private final String provider;
	private Location lastLocation;

	public LocationListener(String provider) {
		this.provider = provider;
	}

	/**
	 * The latest fix, or null while the provider has given none.
	 */
	public synchronized Location current() {
		return lastLocation;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		Log.d(TAG, "fix from " + provider + ": " + location);
		// Kept as a copy so later changes to the passed object do not alter it; null clears the
		// fix.
		lastLocation = location == null ? null : new Location(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// This parameter shadows the provider field.
		Log.d(TAG, provider + " status " + status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, provider + " enabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, provider + " disabled");
	}
}
