/*
 * Runs queued photo jobs on the IntentService worker thread and reports each outcome through a
 * ResultReceiver carried in the intent. Request type 86 decodes a whole image, adds the caller's
 * rotation to the EXIF orientation, rotates if the sum is nonzero and saves. Request type 85 reads
 * a PhotoTask from the extras and passes one bitmap through crop, rotate, filter, blur, tint,
 * upscale to PHOTO_SIZE, optional layout rendering and save. The receiver and request type are
 * stored in fields at the start of each intent so the onError and onSuccess helpers can echo them,
 * and resultUri is filled by the media-scanner callback while saveBitmap waits. Results are sent
 * with code 3 on success and code 2 on error.
 */
package com.pelnonex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.processing.crop.DecodeUtils;
import com.pelnonex.processing.crop.ExifUtils;
import com.pelnonex.processing.layouts.LayoutDescription;
import com.pelnonex.processing.layouts.Layouts;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.service.data.PhotoTask;
import com.pelnonex.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Background service that crops, rotates, filters and saves photos.
 */
public class PhotoService extends IntentService {
	private static final String TAG = "whp.PhotoService";
	/**
	 * Edge length in pixels of the square output: 1000 below API 14, else 1536. It is both the
	 * limit above which crop decodes subsampled and the minimum size the enhance pipeline scales
	 * up to.
	 */
	public static final int PHOTO_SIZE = Build.VERSION.SDK_INT<14 ? 1000 : 1536;
	/**
	 * Error codes are negative and travel under EXTRA_ERROR_CODE; getErrorDescription turns them
	 * into log text.
	 */
	public static final int ERROR_CODE_WRONG_FILE = -1;
	public static final int ERROR_CODE_CANT_SAVE_FILE = -2;
	public static final int ERROR_CODE_BITMAP_CANT_DECODE = -3;
	public static final int ERROR_UNKNOWN = -4;
	/**
	 * Set from each intent before any work, then copied into every result bundle so the caller can
	 * tell which request answered.
	 */
	private int requestType;
	/**
	 * Written by the scan-completed callback in saveBitmap and read once the semaphore is
	 * released.
	 */
	Uri resultUri = null;
	private static CrashManagerListener crashListener;
	
	private ResultReceiver receiver;
	
	/**
	 * Builds a type-85 request; the task is flattened into the extras by PhotoTask.writeToBundle,
	 * and onHandleIntent rebuilds it with readFromBundle.
	 */
	public static Intent getPhotoEnhanceIntent(Context context,
			PhotoTask task,
			ResultReceiver receiver){
		Intent intent = new Intent(context, PhotoService.class);
		intent.putExtras(PhotoTask.writeToBundle(task,intent.getExtras()));
		intent.putExtra("com.pelnonex.service.RECEIVER", receiver);
		intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 85);
		Intents.logExtras(intent, true);
		return intent;
		
	}

	/**
	 * Builds a type-86 request; the uri is stored as a string and reparsed in onHandleIntent,
	 * where userRotation is added to the EXIF orientation.
	 */
	public static Intent getPhotoRotateIntent(Context context, Uri originalImageUri, int userRotation, ResultReceiver receiver){
		Intent intent = new Intent(context, PhotoService.class);
		intent.putExtra("com.pelnonex.service.EXTRA_PHOTO_PATH", originalImageUri.toString());
		intent.putExtra("com.pelnonex.service.EXTRA_ROTATION", userRotation);
		intent.putExtra("com.pelnonex.service.REQUEST_TYPE", 86);
		intent.putExtra("com.pelnonex.service.RECEIVER", receiver);
		Intents.logExtras(intent, true);
		return intent; 
		
	}

	public PhotoService() {
		super(PhotoService.class.getSimpleName());
		// With redelivery on, an intent whose processing is cut short by the process dying is
		// delivered again when the service restarts.
		setIntentRedelivery(true);
	}
	
	public PhotoService(String name) {
		super(PhotoService.class.getSimpleName());
		setIntentRedelivery(true);
	}

	/**
	 * Adds the EXIF orientation to task.rotateDegree so the later rotate step applies it, converts
	 * the crop sides from resultSize units to source pixels, maps them into the unrotated frame
	 * and decodes only that region. Throws NotImageException when the uri cannot be opened or read
	 * as an image.
	 */
	private Bitmap crop(final PhotoTask task) throws ExifUtils.NotImageException{
		int orientation = ExifUtils.getExifOrientation(PhotoService.this, Uri.parse(task.inUri));
		task.rotateDegree+=orientation;
		Log.d(getClass().getName(), "orientation after exif "+orientation);
		InputStream is = null;
		BitmapRegionDecoder decoder = null;
		try {
			is = DecodeUtils.openInputStream(PhotoService.this, Uri.parse(task.inUri));
			if (is == null) {
				throw new IOException("task.inUri can not oppened in DecodeUtils.openInputStream");
			} else {
				decoder = BitmapRegionDecoder.newInstance(is, false);
			}
		} catch (IOException e) {
			WHPLog.w(TAG, "", e);
			throw new ExifUtils.NotImageException("Can't open file", e);
		} finally {
			// The stream is closed whether or not the decoder was created; an error while closing
			// is only logged.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					WHPLog.w(TAG, "", e);
				}
			}
		}

		// For 90 or 270 the shown image is the stored one turned sideways, so width and height
		// swap. Example: decoder 4000x3000, orientation 0, resultSize 800x600 gives ratios 5 and
		// 5, so boundsScale is 5; taking the smaller ratio keeps the scaled crop within the image.
		final float boundsScale;
		final int w;
		final int h;
		if (orientation == 90 || orientation == 270) {
			final float boundsScaleW = (float)decoder.getHeight() / task.resultSize[0];
			final float boundsScaleH = (float)decoder.getWidth() / task.resultSize[1];
			boundsScale = Math.min(boundsScaleW, boundsScaleH);
			w = decoder.getHeight();
			h = decoder.getWidth();
		} else {
			final float boundsScaleW = (float)decoder.getWidth() / task.resultSize[0];
			final float boundsScaleH = (float)decoder.getHeight() / task.resultSize[1];
			boundsScale = Math.min(boundsScaleW, boundsScaleH);
			w = decoder.getWidth();
			h = decoder.getHeight();
		}
        
        // cropSides is read as left, top, right, bottom. With boundsScale 5, sides 100,50,500,450
        // become Rect(500,250,2500,2250).
        Rect rectangle = new Rect((int)(task.cropSides[0]*boundsScale),
        		(int)(task.cropSides[1]*boundsScale),
        		(int)(task.cropSides[2]*boundsScale), 
        		(int)(task.cropSides[3]*boundsScale));
        
        // map the crop rectangle back into the unrotated image's coordinates
        if (orientation == 90){
	        // Example: stored 4000x3000 at 90 gives w=3000; a crop (100,200,1100,1200) maps to
	        // left 200, top 3000-1100=1900, giving (200,1900,1200,2900). Each mapped rectangle is
	        // a square whose side is the crop's width.
	        int left = rectangle.top;
	        int top = w - rectangle.right;
	        int length = rectangle.width();
        	rectangle = new Rect(left, top, left+length, top+length);
        } else if (orientation == 180){
        	// Example: stored 4000x3000, crop (100,200,1100,1200) maps to (2900,1800,3900,2800),
        	// the same box mirrored on both axes.
        	int left = w - rectangle.right;
        	int top = h - rectangle.bottom;
        	int length = rectangle.width();
        	rectangle = new Rect(left, top, left+length, top+length);
        } else if (orientation == 270){
	        // Example: stored 4000x3000 at 270 gives h=4000; crop (100,200,1100,1200) maps to left
	        // 4000-1200=2800, top 100, giving (2800,100,3800,1100).
	        int left = h - rectangle.bottom;
	        int top = rectangle.left;
	        int length = rectangle.width();
        	rectangle = new Rect(left,top, left+length,top+length);
        }
        
        
        Log.d(getClass().getName(), "bitmap   |   rectangle");
        Log.d(getClass().getName(), decoder.getWidth()+" | "+rectangle.right);
        Log.d(getClass().getName(), decoder.getHeight()+" | "+rectangle.bottom);
        Log.d(getClass().getName(), rectangle.toShortString());
        Bitmap result = null;

        // Only when a filter or auto-enhance follows, an odd width is made even by one pixel: the
        // right edge grows if the decoder is wider than width+1, otherwise the left edge moves out
        // if it stays at or above 0. If neither fits, the width stays odd. Example: width 1001
        // becomes 1002.
        if (task.filterId != -1
        		|| task.autoEnhance){
	        int curWidth = rectangle.width();
	        if (curWidth%2 == 1){
	        	Log.e(getClass().getName(), "bitmap width "+curWidth+" not % 2 ! changing");
	        	if (decoder.getWidth() > rectangle.width()+1)
	        		rectangle.right+=1;
	        	else {
	        		if (rectangle.left -1 >= 0)
	        			rectangle.left-=1;
	        	}
	        	Log.d(getClass().getName(), "changed to "+rectangle.width());
	        }
        }
        // Both sides must exceed PHOTO_SIZE for subsampling; if only one does, the else branch
        // decodes at full size. The sample size is the larger side divided by PHOTO_SIZE, at least
        // 2: a 4000x4000 region with 1536 gives 4000/1536=2.
        if (rectangle.width() > PHOTO_SIZE
                && rectangle.height() > PHOTO_SIZE){
            final BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = rectangle.width()>rectangle.height() ?
            		rectangle.width()/PHOTO_SIZE:
            			rectangle.height()/PHOTO_SIZE;
            if (sampleSize < 2)
            	sampleSize = 2;
            Log.d(getClass().getName(), "sample size = "+sampleSize);
            options.inSampleSize = sampleSize;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferQualityOverSpeed = true;
            Bitmap roughBitmap = decoder.decodeRegion(rectangle, options);
            Log.d(getClass().getName(), "got Rought bitmap "+roughBitmap.getHeight()+"x"+roughBitmap.getWidth());
            Matrix m = new Matrix();
            final RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
            final RectF outRect = new RectF(0, 0, PHOTO_SIZE, PHOTO_SIZE);
    		// Fitting with CENTER gives one uniform scale, stored at values[0] (x) and values[4]
    		// (y). Example: a 2000x2000 rough bitmap gets scale 0.768 and becomes 1536x1536.
    		m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
    		float[] values = new float[9];
    		m.getValues(values);
            result = Bitmap.createScaledBitmap(roughBitmap, (int)(roughBitmap.getWidth() * values[0]), (int)(roughBitmap.getHeight() * values[4]), true);
            // createScaledBitmap can hand back its input when the size is unchanged, so only a
            // distinct rough bitmap is recycled.
            if (roughBitmap!=result)
            	roughBitmap.recycle();
        } else {
            result = decoder.decodeRegion(rectangle, null);
        }
        return result;
	}
	
	/**
	 * This static variant takes its crop scale from the decoder height alone in both branches and
	 * logs EXIF and open failures instead of throwing them; a uri that cannot be opened gives null.
	 */
	public static Bitmap crop(Context context, final PhotoTask task) {
		// Stays 0 when EXIF cannot be read, so no rotation remapping is done in that case.
		int orientation=0;
		try {
			orientation=ExifUtils.getExifOrientation(context, Uri.parse(task.inUri));
		} catch (ExifUtils.NotImageException e1) {
			WHPLog.w(TAG, "", e1);
		}
		BitmapRegionDecoder decoder = null;
		try {
			decoder = BitmapRegionDecoder.newInstance(
					DecodeUtils.openInputStream(context, Uri.parse(task.inUri)), false);
		} catch (IOException e) {
			WHPLog.w(TAG, "", e);
			return null;
		}
		float boundsScale=0;
		int w;
		int h;
		if (orientation == 90 || orientation == 270){
			boundsScale = (float)decoder.getHeight() / task.resultSize[0];
			w = decoder.getHeight();
			h = decoder.getWidth();
		} else {
			// Example: decoder 4000x3000, orientation 0, resultSize 800x600 gives 3000/600 = 5.
			boundsScale = (float)decoder.getHeight() / task.resultSize[1];
			w = decoder.getWidth();
			h = decoder.getHeight();
		}
        Rect rectangle = new Rect((int)(task.cropSides[0]*boundsScale),
        		(int)(task.cropSides[1]*boundsScale),
        		(int)(task.cropSides[2]*boundsScale), 
        		(int)(task.cropSides[3]*boundsScale));
        
        if (orientation == 90)
        {
	        int left = rectangle.top;
	        int top = w - rectangle.right;
	        int length = rectangle.width();
	        rectangle = new Rect(left, top, left+length, top+length);
        } else if (orientation == 180)
        {
	        int left = w - rectangle.right;
	        int top = h - rectangle.bottom;
	        int length = rectangle.width();
	        rectangle = new Rect(left, top, left+length, top+length);
        } else if (orientation == 270)
        {
        	int left = h - rectangle.bottom;
        	int top = rectangle.left;
	        int length = rectangle.width();
	        rectangle = new Rect(left,top, left+length,top+length);
        }
        Bitmap result = null;
        if (rectangle.width() > PHOTO_SIZE
                && rectangle.height() > PHOTO_SIZE)
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = rectangle.width()>rectangle.height() ? rectangle.width()/PHOTO_SIZE : rectangle.height()/PHOTO_SIZE;
            if (sampleSize < 2)
            	sampleSize = 2;
            options.inSampleSize = sampleSize;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferQualityOverSpeed = true;
            Bitmap roughBitmap = decoder.decodeRegion(rectangle, options);
            Matrix m = new Matrix();
            final RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
            final RectF outRect = new RectF(0, 0, PHOTO_SIZE, PHOTO_SIZE);
    		m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
    		float[] values = new float[9];
    		m.getValues(values);
            result = Bitmap.createScaledBitmap(roughBitmap, (int)(roughBitmap.getWidth() * values[0]), (int)(roughBitmap.getHeight() * values[4]), true);
            roughBitmap.recycle();
        } else
        {
            result = decoder.decodeRegion(rectangle, null);
        }
        return result;
	}

	/**
	 * Delegates to BitmapUtils.resizeBitmap with PHOTO_SIZE bounds and the accumulated
	 * rotateDegree; the input is recycled only when a different bitmap came back and it is not
	 * already recycled.
	 */
	private Bitmap rotate(final PhotoTask task, final Bitmap original) {
		Log.d(TAG, "in rotate. degree = "+task.rotateDegree);
		Bitmap result = BitmapUtils.resizeBitmap(original, PHOTO_SIZE, PHOTO_SIZE, task.rotateDegree);
		if (result!=original && !original.isRecycled())
			original.recycle();
		return result;
	}
	
	/**
	 * Applies task.filterId and task.autoEnhance through BitmapUtils; onHandleIntent calls this
	 * only when one of them is set.
	 */
	private Bitmap applyFilter(final PhotoTask task, final Bitmap original){
		return BitmapUtils.getSafeBitmapWithFilterApplied(PhotoService.this, task.filterId, task.autoEnhance, original);
	}
	

	private Uri saveBitmap(final PhotoTask task, final Bitmap result) {
		Log.d(TAG, "save bitmap "+result);

		// blocks until the media scanner reports the saved file's uri
		final Semaphore semaphore = new Semaphore(1);
		semaphore.tryAcquire();
		BitmapUtils.saveBitmapToAlbum(result, new MediaScannerConnection.OnScanCompletedListener() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.v(TAG, "onScanCompleted: uri = "+uri);
				resultUri = uri;
				semaphore.release();
			}
		});
		try
		{
			semaphore.acquire();
		} catch (InterruptedException e)
		{
		}
		return resultUri;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The receiver may be absent; both result helpers skip sending when it is null. A missing
		// request type defaults to 1, which matches no branch, so nothing is processed or sent.
		receiver = (ResultReceiver) intent.getParcelableExtra("com.pelnonex.service.RECEIVER");
		requestType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", 1);
		Bitmap result = null;
		if (requestType == 86){
			String uri = intent.getStringExtra("com.pelnonex.service.EXTRA_PHOTO_PATH");
			Bitmap photoBitmap = BitmapUtils.decodeBitmap(Uri.parse(uri));
			if (photoBitmap == null){
				Log.e(getClass().getName(), "Bitmap was null");
				onError(null, PhotoService.ERROR_CODE_WRONG_FILE);
				return;
			}
			int rotation = intent.getIntExtra("com.pelnonex.service.EXTRA_ROTATION", 0);
			try {
				rotation+=ExifUtils.getExifOrientation(PhotoService.this,
						Uri.parse(uri));
			} catch (ExifUtils.NotImageException e) {
				WHPLog.w(TAG, "", e);
			}
			Log.d(getClass().getName(), "rotation = "+rotation);
			// A total rotation of 0 saves the decoded bitmap unchanged.
			if (rotation==0){
				resultUri = saveBitmap(null, photoBitmap);
			} else {
				Bitmap newBitmap = BitmapUtils.rotate(photoBitmap, rotation);
				resultUri = saveBitmap(null, newBitmap);
			}
			Bundle data = new Bundle();
			data.putString("com.pelnonex.service.EXTRA_PHOTO_PATH", resultUri.toString());
			onSuccess(data);
		} else if (requestType == 85) {
			PhotoTask task = PhotoTask.readFromBundle(intent.getExtras());
			Log.d(getClass().getName(), "got task");
			Log.d(getClass().getName(), task.toString());
			if (task.inUri != null)
			{
				try {
					// NotImageException is reported as WRONG_FILE; any other failure during crop
					// is reported as UNKNOWN with the exception attached.
					result = crop(task);
				} catch (ExifUtils.NotImageException e) {
					onError(task, PhotoService.ERROR_CODE_WRONG_FILE);
					return;
				} catch (Exception e) {
					onError(task, PhotoService.ERROR_UNKNOWN, e);
					return; 
				}
			} else {
				onError(task, PhotoService.ERROR_CODE_WRONG_FILE);
				return;
			}
			Log.d(TAG, "after crop "+result+" isRecycled: "+result.isRecycled());
			// rotateDegree already includes the EXIF orientation added in crop, so a photo stored
			// sideways is rotated even without user rotation.
			if (task.rotateDegree!=0)
			{
				result = rotate(task, result);
			}
			Log.d(TAG, "after rotate "+result+" isRecycled: "+result.isRecycled());
			if (task.filterId != -1
					|| task.autoEnhance)
				result = applyFilter(task, result);
			Log.d(TAG, "after filter "+result+" isRecycled: "+result.isRecycled());
			// Blur and tint run only for positive values; zero or negative skips them.
			if (task.blurValue > 0)
				result = BitmapUtils.blur(result, task.blurValue);
			Log.d(TAG, "after blur "+result+" isRecycled: "+result.isRecycled());
			if (task.tintValue > 0)
				result = BitmapUtils.tint(result, task.tintValue);
			Log.d(TAG, "after tint "+result);
			// Scales to an exact PHOTO_SIZE square when either side is smaller, without keeping
			// aspect ratio: 1200x1000 becomes 1536x1536.
			if (result.getWidth() < PhotoService.PHOTO_SIZE || result.getHeight() < PhotoService.PHOTO_SIZE)
			{				
				Log.d(getClass().getName(), "bitmap was small. scaling");
				result = Bitmap.createScaledBitmap(result, PhotoService.PHOTO_SIZE, PhotoService.PHOTO_SIZE, true);
			}
			// A layoutId of -1 means no layout. The task's caption, location, poi and year are
			// copied into the layout description before it is rendered with result; the return
			// value is not used, so result is what gets saved.
			if (task.layoutId != -1) {
				final LayoutDescription layoutDescription = Layouts.getLayoutByInnerId(task.layoutId);
				layoutDescription.setCaption(task.caption);
				LocationObject location = new LocationObject();
				location.address = task.address;
				location.country = task.country;
				location.city = task.city;
				layoutDescription.setLocation(location);
				layoutDescription.setPoi(task.poi);
				layoutDescription.setYear(task.year);

				Layouts.renderToBitmap(PhotoService.this, layoutDescription, result);
			}
			Uri resUri;
			try
			{
				resUri = saveBitmap(task, result);
			} catch (Exception e1)
			{
				Log.e(TAG, "Error in saveBitmap:", e1);
				onError(task, PhotoService.ERROR_CODE_CANT_SAVE_FILE, e1);
				return;
			}
			// A null uri from the scanner counts as a failed save, like an exception thrown by
			// saveBitmap.
			if (resUri == null){
				onError(task, PhotoService.ERROR_CODE_CANT_SAVE_FILE);
			} else {
				onSuccess(task, resUri);
			}
		}
	}
		
	/**
	 * Sends result code 2 with the request type, the task's fields and the error code.
	 */
	private void onError(PhotoTask task, int error){
		Log.w(getClass().getName(), "onError. Error code "+error+" ("+getErrorDescription(error)+")");
		if (receiver!=null){
			Bundle resultData = new Bundle();
			resultData.putInt("com.pelnonex.service.REQUEST_TYPE", requestType);
			resultData = PhotoTask.writeToBundle(task, resultData);
			resultData.putInt("com.pelnonex.service.EXTRA_ERROR_CODE", error);
			receiver.send(2, resultData);
		}
	}
	
	/**
	 * Same bundle as the two-argument form, with the exception added as a Serializable under
	 * EXTRA_ERROR_INFO.
	 */
	private void onError(PhotoTask task, int error, Exception e){
		Log.w(getClass().getName(), "onError. Error code "+error+" ("+getErrorDescription(error)+")", e);
		if (receiver!=null){
			Bundle resultData = new Bundle();
			resultData.putInt("com.pelnonex.service.REQUEST_TYPE", requestType);
			resultData = PhotoTask.writeToBundle(task, resultData);
			resultData.putInt("com.pelnonex.service.EXTRA_ERROR_CODE", error);
			resultData.putSerializable("com.pelnonex.service.EXTRA_ERROR_INFO", e);
			receiver.send(2, resultData);
		}
	}
	
	/**
	 * Puts the saved uri under EXTRA_PHOTO_PATH, adds the task's fields, then sends through the
	 * bundle overload.
	 */
	private void onSuccess(PhotoTask task, Uri resUri) {
		Bundle resultData = new Bundle();
		resultData.putString("com.pelnonex.service.EXTRA_PHOTO_PATH", resUri.toString());
		resultData = PhotoTask.writeToBundle(task, resultData);
		onSuccess(resultData);
	}
	
	/**
	 * Adds the request type and sends result code 3; with no receiver nothing is sent.
	 */
	private void onSuccess(Bundle resultData) {
		if (receiver!=null){
			Log.d(getClass().getName(), "onSuccess");
			Intents.logExtras(resultData);
			resultData.putInt("com.pelnonex.service.REQUEST_TYPE", requestType);
			receiver.send(3, resultData);
			Log.d(getClass().getName(), "sended");
		}
	}

	/**
	 * Gives log text for the four known codes and names any other value as an unknown code.
	 */
	private String getErrorDescription(final int error) {
		return error == PhotoService.ERROR_CODE_WRONG_FILE ?
				"wrong file" :
					error == PhotoService.ERROR_CODE_CANT_SAVE_FILE ?
							"can't save file" :
								error == PhotoService.ERROR_CODE_BITMAP_CANT_DECODE ?
										"bitmap can't decode" :
											error == PhotoService.ERROR_UNKNOWN ?
													"Unknown error" :
														"Unknown error code: "+error;
	}
	
}
