/*
 * Starts an AsyncTask on the shared THREAD_POOL_EXECUTOR so it can run in parallel with other
 * tasks. executeOnExecutor exists only from API level 11.
 */
package com.fenteren.imageControl;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SDK11 {
	public static <P> void executeOnThreadPool(AsyncTask<P, ?, ?> task, P...params) {
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params );

	}
}
