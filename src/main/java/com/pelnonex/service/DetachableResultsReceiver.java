/*
 * Forwards results sent through a ResultReceiver to a replaceable listener, logging each known
 * status code first. The Handler given to the constructor goes to ResultReceiver and is also kept,
 * so that setListenerInHandlerThread can wrap a listener to run on that Handler's looper. The
 * wrapper calls the listener directly when already on that looper and posts to it otherwise. With
 * no listener set, results are logged and dropped.
 */
package com.pelnonex.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

public class DetachableResultsReceiver extends ResultReceiver {

	private static final String TAG = "whp." + DetachableResultsReceiver.class.getSimpleName();

    private OnReceiveResultListener	listener = null;

    private Handler handler = null;
    
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
		// A missing bundle logs request type 0, but resultData itself is still passed on as null.
		int requestType = resultData != null ? resultData.getInt("com.pelnonex.service.REQUEST_TYPE") : 0;
    	if (resultCode == 2) {
            Log.d(TAG, "Received STATUS_ERROR " + requestType);
    	} else if (resultCode == 3) {
            Log.d(TAG, "Received STATUS_FINISHED " + requestType);
    	} else if (resultCode == 5) {
            Log.d(TAG, "Received STATUS_NOINTERNET");
    	} else if (resultCode == 1) {
            Log.d(TAG, "Received STATUS_RUNNING " + requestType);
    	}

    	if (listener != null) {
            listener.onReceiveResult(resultCode, resultData);
        } else {
            Log.d(TAG, "Message dropped - no listener available");
        }
    }
    
    public DetachableResultsReceiver(Handler handler) {
        super(handler);
        // Kept so that the wrapper from setListenerInHandlerThread can compare against and post to
        // this handler's looper.
        this.handler = handler;
    }

    public void setListener(OnReceiveResultListener listener) {
        this.listener = listener;
    }

	/**
	 * The wrapper replaces any earlier listener, and the supplied listener is captured inside it.
	 */
	public void setListenerInHandlerThread(final OnReceiveResultListener listener) {
		this.listener = new OnReceiveResultListener() {
			@Override
			public void onReceiveResult(final int resultCode, Bundle resultData) {
				if (resultData == null) {
					Log.e(this.getClass().getName(), "result data was null");
					// Substitutes an empty Bundle so the wrapped listener is never given null.
					resultData = new Bundle();
				}
				// If we are already running on the handler thread, just send the data
				// otherwise, enqueue the data onto the handler thread
				if (Looper.myLooper() == handler.getLooper()) {
					listener.onReceiveResult(resultCode, resultData);
				} else {
					// Copy the value to make it "effectively final"
					final Bundle finalBundle = resultData;
					// Posting defers delivery to the handler thread's queue, so it runs after this
					// call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onReceiveResult(resultCode, finalBundle);
						}
					});
				}
			}
		};
	}

    public interface OnReceiveResultListener {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
}
