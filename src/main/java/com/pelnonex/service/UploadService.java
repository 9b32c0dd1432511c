/*
 * Uploads a photo task as a multipart POST, optionally running it through PhotoService first.
 * onHandleIntent takes the UploadTask from the intent, blocks on a semaphore until PhotoService
 * reports back through a ResultReceiver, then calls uploadPhoto. uploadPhoto builds the form
 * fields and file part, executes the request and passes the server text to
 * progressListener.onFinished. Progress travels as percentages plus the negative PROGRESS_ codes
 * in local broadcasts, and a local command receiver can abort the running request. Task state
 * lives in the Storage.instance current task, which is marked failed or finished, saved and
 * removed.
 */
package com.pelnonex.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.PhotoService;
import com.pelnonex.Storage;
import com.pelnonex.UploadTask;
import com.pelnonex.analytics.Flurry;
import com.pelnonex.application.PelnoNexApplication;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.PhotoObject;
import com.pelnonex.service.data.PhotoTask;
import com.pelnonex.service.handlers.HttpUriBuilder;
import com.pelnonex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;

public class UploadService extends IntentService {

	private static final String TAG = "whp.UploadService";

	/**
	 * The request in flight, kept in a field so the cancel receiver can abort it from another
	 * thread.
	 */
	private HttpPost httpPost;

	private DefaultHttpClient httpClient;

	private UploadTask uploadTask;

	/**
	 * Rebuilt for each upload; it reports written bytes to a ProgressListener.
	 */
	private MultipartEntityWithProgressBar entity;

	private BroadcastReceiver receiver;

	@SuppressWarnings("unused")
	public UploadService(String name) {
		super(name);

		// Registered in the constructor and unregistered in onDestroy, so cancel commands are
		// heard for the whole service lifetime, even between uploads.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "gotcha broadcast!");
				// -4 is the default when the extra is missing, so only an explicit -1 triggers
				// cancellation.
				int command = intent.getIntExtra("com.pelnonex.service.EXTRA_ACTION", -4);

				Log.d(TAG, " received action = " + command);
				Intents.logExtras(intent, true);

				// -1: cancel the running upload
				if (command == -1) {
					// Aborting makes httpClient.execute in uploadPhoto end with no response;
					// uploadPhoto then sees isAborted and returns without reporting an error,
					// since this receiver already sends PROGRESS_CLOSE.
					if (httpClient != null && httpPost != null && !httpPost.isAborted()) {
						 httpPost.abort();
					}
					
					// Clears the pause flag and wakes any thread waiting on the lock object.
					if (paused) {
						resume();
					}
					
					Storage.instance.removeCurrentTask();
					sendProgressBroadcast(PROGRESS_CLOSE, uploadTask);
					
				}
			}
		};
		LocalBroadcastManager.getInstance(Storage.instance.getContext()).registerReceiver(receiver,
				new IntentFilter("com.pelnonex.service.BROADCAST_INTENT_FILTER_COMMAND"));
	}

	/**
	 * START_STICKY overrides the IntentService default; a restart after the process is killed
	 * delivers a null intent, which onHandleIntent skips.
	 */
	@Override
	public int onStartCommand(Intent originIntent, int flags, int startId) {
		super.onStartCommand(originIntent, flags, startId);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(Storage.instance.getContext()).unregisterReceiver(receiver);
		super.onDestroy();
	}

	public UploadService() {
		this("Upload service");
	}

	/**
	 * Set by pause and cleared by resume while holding the semaphore object.
	 */
	boolean paused = false;

	private Handler receiveHandler;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Log.d(TAG, "gotcha!");

			// Held in a field because progressListener and the cancel receiver read it.
			uploadTask = intent.getParcelableExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK");

			final PhotoTask photoTask = uploadTask.photoTask;

			if (photoTask != null) {
				// One permit is taken here so the second acquire below blocks until
				// onReceiveResult releases it, turning the asynchronous PhotoService call into a
				// wait on this worker thread.
				final Semaphore photoTaskSemaphore = new Semaphore(1);
				try {
					photoTaskSemaphore.acquire();
				} catch (InterruptedException e1) {
					WHPLog.w(TAG, "", e1);
				}
				// A null Handler means results are delivered on the sender's thread instead of
				// being posted to a looper, so delivery does not depend on the thread that is now
				// blocked.
				ResultReceiver receiver = new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						Log.d(getClass().getName(), "onReceiveResult " + resultCode);
						Intents.logExtras(resultData);
						// Code 3 is treated as finished and 2 as error; any other code only
						// releases the wait.
						if (resultCode == 3) {

							// Reports 10 percent once enhancement is done; upload progress from
							// registerWrite then covers 0 to 80.
							progressListener.onProgressChanged(10);
							
							Log.d(getClass().getName(), "got finished from photoService");
							Uri uri = Uri.parse(resultData.getString("com.pelnonex.service.EXTRA_PHOTO_PATH"));
							// The returned Uri is resolved to a file path; a null path is reported
							// here and makes the task fail after the wait.
							uploadTask.photoPath = FileUtils.getPath(UploadService.this, uri);
							if (uploadTask.photoPath == null) {
								PelnoNexApplication.sendStackTrace(new NullPointerException("Upload photo path is null"));
							}
							uploadTask.uriString = uri.toString();

						} else if (resultCode == 2) {
							Log.e(getClass().getName(), "Error");

							Exception e = (Exception) resultData.getSerializable("com.pelnonex.service.EXTRA_ERROR_INFO");
							int errorCode = resultData.getInt("com.pelnonex.service.EXTRA_ERROR_CODE");
							if (e != null) {
								PelnoNexApplication.sendStackTrace(e);
							} else if (errorCode == -2) {
								try {
									throw new IllegalStateException("Cant save file in photo service");
								} catch (final Exception ex) {
									PelnoNexApplication.sendStackTrace(ex);
								}
							}

						}

						// Released on every result so the waiting thread always continues,
						// whatever the code.
						photoTaskSemaphore.release();
					}
				};

				Intent enhanceIntent = PhotoService.getPhotoEnhanceIntent(this, photoTask, receiver);

				startService(enhanceIntent);
				
				// wait until the photo service reports back
				try {
					photoTaskSemaphore.acquire();
				} catch (InterruptedException e) {
					WHPLog.w(TAG, "", e);
				}
				
			}

			// This runs even when the enhancement failed or the wait was interrupted, using
			// whatever photoPath the task holds; a task with no path fails as an upload error.
			if (uploadTask.photoPath == null) {
				failCurrentTask(uploadTask);
				return;
			}
			uploadPhoto(uploadTask);

		}

	}

	/**
	 * Codes that share one int extra with percentages: the negatives are states, and 100 is
	 * completion.
	 */
	public static final int PROGRESS_ERROR = -1;
	public static final int PROGRESS_CLOSE = -2; 
	public static final int PROGRESS_FINISHED = 100; 	

	/**
	 * Marks the current task as failed, so it stays for a retry, and sends the error progress.
	 */
	private void failCurrentTask(UploadTask uploadTask) {
		// Only the current task in Storage is marked and saved; the error broadcast is sent even
		// when there is none.
		if (Storage.instance.getCurrentTask() != null) {
			Storage.instance.getCurrentTask().error = true;
			Storage.instance.saveTasks();
		}
		sendProgressBroadcast(PROGRESS_ERROR, uploadTask);
	}

	/**
	 * Returns whether any local receiver accepted the broadcast.
	 */
	private boolean sendProgressBroadcast(int progress, UploadTask uploadTask) {
		Intent broadcast = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_PROGRESS");
		broadcast.putExtra("com.pelnonex.service.EXTRA_UPLOAD_PROGRESS", progress);
		broadcast.putExtra("com.pelnonex.service.EXTRA_UPLOAD_TASK", uploadTask);
		return LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Lock object for paused; resume calls notifyAll on it so any thread waiting on it wakes.
	 */
	private Object semaphore = new Object();

	private void pause() {
		synchronized (semaphore) {
			paused = true;
			Log.i(TAG, "in pause");
		}
	}

	private void resume() {
		synchronized (semaphore) {
			Log.i(TAG, "in resume");
			paused = false;
			// notify and wake up
			semaphore.notifyAll();
		}
	}

	/**
	 * Receives percentages and PROGRESS_ codes from the enhancement step and from
	 * ProgressListener, sets the matching task flag and rebroadcasts the value unchanged.
	 */
	final HttpMultipartClient.ProgressChangedListener progressListener = new HttpMultipartClient.ProgressChangedListener() {

		@Override
		public void onProgressChanged(int sentBytes) {

			// Logs only non-zero multiples of ten; the broadcast below is sent for every value.
			if (sentBytes % 10 == 0) {
				if (sentBytes != 0) {
					Log.d(TAG, "onProgressChanged " + sentBytes);
				}
			}

            if (sentBytes == PROGRESS_ERROR) {
                uploadTask.error = true;
            } else if (sentBytes == 100) {
                uploadTask.finished = true;
            } else if (sentBytes == PROGRESS_CLOSE) {
            	uploadTask.cancelled = true;
            }
			sendProgressBroadcast(sentBytes, uploadTask);

		}

		// Handles the server text by area: avatar and bg only log, dialog_picture parses a dialog
		// message, and any other area parses a photo object. Every path except a failed photo
		// parse ends with the task marked finished, PROGRESS_FINISHED, removal and PROGRESS_CLOSE.
		@Override
		public void onFinished(String serverResponse) {
			Log.d(TAG, "response = " + serverResponse);

			if (uploadTask == null) {
				Log.e(TAG, "null uploadTask");
			} else {
				Log.d(TAG, "task area = " + uploadTask.area);
				// area must be non-null here, since equalsIgnoreCase is called on it.
				if (uploadTask.area.equalsIgnoreCase("avatar")) {
					Log.d(TAG, "avatar uploaded");
				} else if (uploadTask.area.equalsIgnoreCase("bg")) {
					Log.d(TAG, "backgr uploaded");
				} else if (uploadTask.area.equalsIgnoreCase("dialog_picture")) {
					Log.d(TAG, "dialog picture uploaded");
					DialogMessage newDialogMessage = null;
					
					try {
						 // A parse error is broadcast with its code; newDialogMessage then stays
						 // null and the finish steps below still run.
						 newDialogMessage = JacksonParcer.parceDialogMessageObject(serverResponse);
					} catch (JacksonParcer.WHPParceException e) {
						Intent broadcast = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_UPLOAD_ERROR");
						broadcast.putExtra("com.pelnonex.service.EXTRA_ERROR_CODE", e.code);
						LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(broadcast);
					}
					
					
					if (newDialogMessage != null) {
						//broadcast
						Intent broadcast = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_ADDED_NEW_MESSAGE");
						// For dialog pictures storyId holds the dialog id, the same value
						// uploadPhoto sends as dialog_id.
						broadcast.putExtra("com.pelnonex.service.EXTRA_ID", uploadTask.storyId);
						broadcast.putExtra("com.pelnonex.service.EXTRA_MESSAGE", newDialogMessage);
						LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(broadcast);
						
					}
				} else {
					
					PhotoObject newPhoto = JacksonParcer.parcePhotoObject(serverResponse);
					
					// A photo parse that yields nothing stops here without the finish steps; the
					// error is recorded and broadcast only when there is a current task.
					if (newPhoto == null) {
						
						if (Storage.instance.getCurrentTask() != null) {
							Storage.instance.getCurrentTask().error = true;
							Storage.instance.saveTasks();
							sendProgressBroadcast(PROGRESS_ERROR, uploadTask);
							Log.e(TAG, "Error! server returned null as uploaded photo object." +
									"Response : ");
							Log.e(TAG, serverResponse + "");
						}
						return;
						
					}
					Storage.instance.setLastUploadedPhoto(newPhoto);
					if (uploadTask.postToFb) {
						Flurry.onSharePhoto(Flurry.ShareDest.Facebook);
					}
					boolean hasTitle = uploadTask.title != null && uploadTask.title.length() > 0;
					Flurry.onPostPhoto(uploadTask.photoSource, uploadTask.cameraSource, hasTitle, false, false);
				}
				if (Storage.instance.getCurrentTask() != null) {
					Storage.instance.getCurrentTask().finished = true;
				}
				Storage.instance.saveTasks();
				sendProgressBroadcast(PROGRESS_FINISHED, uploadTask);
				Storage.instance.removeCurrentTask();
				sendProgressBroadcast(PROGRESS_CLOSE, uploadTask);

			}
		}

	};

	
	
	/**
	 * Builds and sends the multipart request synchronously on the worker thread, with the field
	 * set chosen by area. The response text, or null, goes to onFinished, except when the request
	 * was aborted or an avatar or bg upload failed.
	 */
	private void uploadPhoto(UploadTask uploadTask) {
		Log.d(TAG, "uploadPhoto " + uploadTask);

	    ProgressListener pListener = new ProgressListener(0, progressListener);
	    
	    entity = new MultipartEntityWithProgressBar(
	    		HttpMultipartMode.BROWSER_COMPATIBLE, pListener);
	    
		// The last HttpUriBuilder argument is 1 for dialog pictures and 2 for every other area.
		int evolutionPart = 2;
		if (uploadTask.area.equals("dialog_picture")) {
			evolutionPart = 1;
		}
		HttpUriBuilder uriBuilder = new HttpUriBuilder(uploadTask.serverURLextention, false, true, evolutionPart);

		Log.d(TAG, "url from uriBuilder = " + uriBuilder.getURL());

		try {
			entity.addPart("uid", new StringBody(String.valueOf(Storage.instance.getMyId())));
			entity.addPart("token", new StringBody(Storage.instance.getMyToken()));
			entity.addPart("lang", new StringBody(Storage.instance.getLocale()));
			entity.addPart("approve", new StringBody("1"));

			// to background doesnt need
			if (!uploadTask.area.equals("bg")) {
				entity.addPart("area", new StringBody(uploadTask.area));
				
				// Caption and location are sent as UTF-8 so non-ASCII text survives; the other
				// text fields use the StringBody default charset.
				if (uploadTask.title != null) {
					entity.addPart("caption", new StringBody(uploadTask.title, Charset.forName("utf-8")));
				}
				// storyId is sent as story only for the story area, and as dialog_id for
				// dialog_picture below.
				if (uploadTask.area.equalsIgnoreCase("story")) {
					entity.addPart("story", new StringBody(String.valueOf(uploadTask.storyId)));
				}

				entity.addPart("facebook", new StringBody(uploadTask.postToFb ? "1" : "0"));
				entity.addPart("opengraph", new StringBody(uploadTask.postToOpenGraph ? "1" : "0"));
				entity.addPart("twitter", new StringBody(uploadTask.postToTw ? "1" : "0"));
				entity.addPart("vk", new StringBody(uploadTask.postToVk ? "1" : "0"));
				entity.addPart("layout", new StringBody(uploadTask.layout? "1" : "0"));
				
				
				
				if (uploadTask.locationObject != null) {
					String location = JacksonParcer.getLocationString(uploadTask.locationObject);
					entity.addPart("location",new StringBody(location, Charset.forName("utf-8")));
				}
				
			}

			if (uploadTask.area.equals("dialog_picture")) {
				entity.addPart("dialog_id", new StringBody(String.valueOf(uploadTask.storyId)));
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// photoPath is used as a plain file path, since parsing it to a Uri and printing it back
		// returns the same string.
		Uri uri = Uri.parse(uploadTask.photoPath);
		final File photoToUpload = new File(uri.toString());

		FileBody fileBody = new FileBody(photoToUpload, "application/octet-stream");
		
		entity.addPart("file", fileBody);
		
		
		HttpResponse response = null;
		httpPost = null;

		try {
			httpPost = new HttpPost(uriBuilder.getURL().toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		httpPost.setEntity(entity);

		httpClient = new DefaultHttpClient();
		// The total must be set before execute, because ProgressListener divides by it on every
		// write.
		pListener.setTotalSize(entity.getContentLength());
		try {
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }
		
		if (response == null) {
			// An aborted request was already handled by the cancel receiver.
			if (httpPost.isAborted()) {
				return;
			}
			// For avatar and bg a failed request ends here with the task marked failed.
			if (uploadTask.area.equalsIgnoreCase("avatar") || uploadTask.area.equalsIgnoreCase("bg")) {
				failCurrentTask(uploadTask);
				return;
			}
		}

		String resp;
        try {
        	if (response != null) {
                resp = EntityUtils.toString(response.getEntity());
        	} else {
        		resp = null;
        	}
                // For other areas onFinished is still called with null when the request failed. A
                // null response fails photo parsing and takes the error path.
                progressListener.onFinished(resp);
        } catch (ParseException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        }
	}

	/**
	 * Converts bytes written to a percentage of totalSize scaled into 0 to 80, leaving the top
	 * range for the finish steps; e.g. 500 of 1000 bytes gives 50 * 0.8 = 40.
	 */
	class ProgressListener implements OutputStreamProgress.WriteListener {

        private float				totalSize;
        private HttpMultipartClient.ProgressChangedListener	progressChangedListener;

        public ProgressListener(final float aTotalSize, final HttpMultipartClient.ProgressChangedListener aPListener) {
                this.progressChangedListener = aPListener;
                setTotalSize(aTotalSize);
        }

        @Override
        public void registerWrite(long pSize) {
                if (this.progressChangedListener != null) {
                        // The int cast truncates the float product, so 999 of 1000 bytes gives
                        // 79.92, reported as 79, and writes alone never reach 100.
                        this.progressChangedListener.onProgressChanged((int) (((((float) pSize / ((float) this.totalSize)) * 100)) * 0.8));
                }
        }

        public float getTotalSize() {
                return this.totalSize;
        }

        public void setTotalSize(final float pTotalSize) {
                this.totalSize = pTotalSize;
        }

}

}
