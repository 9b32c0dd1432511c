package com.pelnonex.analytics;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The registration ping with the new user's device identifiers. The identifiers are read from the
 * device; the statistics server they were sent to is not part of this build, so the ping ends in
 * a log line. An identifier the device will not give (no permission, no radio) is null.
 */
public class WHPServer {

	private static final String TAG = "whp.WHPServer";

	/**
	 * This can be null when the setting is absent.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMAC(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A missing wifi service or missing connection info gives null rather than an
			// exception.
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			Log.w(TAG, "no access to the wifi MAC address", e);
			return null;
		}
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephony == null ? null : telephony.getDeviceId();
		} catch (SecurityException e) {
			Log.w(TAG, "no access to the device id", e);
			return null;
		}
	}

	/**
	 * Any identifier may be null and is then logged as "null".
	 */
	public static void onRegister(String androidId, String mac, String imei) {
		Log.d(TAG, "register: android_id=" + androidId + " mac=" + mac + " imei=" + imei);
	}
}
