package com.pelnonex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The app's local broadcasts. It hands every call on to the support library's
 * LocalBroadcastManager, so receivers registered here also get what UploadService sends through
 * the support class directly: both reach the one registry of the process.
 */
public class LocalBroadcastManager {

	private final android.support.v4.content.LocalBroadcastManager manager;

	private LocalBroadcastManager(Context context) {
		manager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
	}

	public static LocalBroadcastManager getInstance(Context context) {
		// A new wrapper each call costs little: the support class's getInstance returns one
		// instance per process, so all wrappers share one registry.
		return new LocalBroadcastManager(context);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		// False when no registered receiver matches the intent.
		return manager.sendBroadcast(intent);
	}
}
