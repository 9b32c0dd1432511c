package com.pelnonex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.pelnonex.Storage;

/**
 * Base of the long-polling loops: start() runs onLoop() again and again on a worker thread of the
 * given name until stop(). A pass that is under way when stop() is called still ends; subclasses
 * check isStopped() before using what it got. The worker thread has a Looper, so a pass may create
 * Handlers. The pollers are created by the application rather than started by the system; a
 * poller that has no Context yet takes the application's (Storage's) when it starts.
 */
public abstract class LoopService extends Service {

	private final String name;
	/**
	 * Volatile because stop() runs on another thread than the loop that reads it. It starts true
	 * so the first start() goes ahead.
	 */
	private volatile boolean stopped = true;
	private HandlerThread thread;
	private Handler handler;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// A pass queued before stop() may still be delivered; this check drops it.
			if (stopped) {
				return;
			}
			// A RuntimeException in one pass is logged and the loop goes on with the next pass.
			try {
				onLoop();
			} catch (RuntimeException e) {
				Log.e(name, "error in loop pass", e);
			}
			if (!stopped) {
				// The next pass is re-posted rather than looped in place, so other messages on
				// this Looper, such as Handlers made in a pass, run between passes.
				handler.post(this);
			}
		}
	};

	public LoopService(String name) {
		this.name = name;
	}

	public synchronized void start() {
		if (!stopped) {
			return;
		}
		// Attached only once: attaching a base context a second time throws.
		if (getBaseContext() == null) {
			attachBaseContext(Storage.instance.getContext());
		}
		stopped = false;
		thread = new HandlerThread(name);
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(loop);
	}

	public synchronized void stop() {
		stopped = true;
		if (thread != null) {
			// quit() drops queued passes; a pass that is running still finishes.
			thread.quit();
			thread = null;
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * One pass of the loop, run on the worker thread.
	 */
	protected abstract void onLoop();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
