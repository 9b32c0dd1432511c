package com.pelnonex.service;

/**
 * Holds the callback a multipart upload reports through.
 */
public class HttpMultipartClient {

	/**
	 * onProgressChanged gets a percentage from 0 to 100, or one of the negative signal codes of
	 * UploadService; onFinished gets the server's response body, or null when the request failed.
	 */
	public interface ProgressChangedListener {
		/**
		 * Negative values are signal codes, not progress; check the sign before showing a
		 * percentage.
		 */
		void onProgressChanged(int progress);

		void onFinished(String serverResponse);
	}
}
