/*
 * Loads one photo from a URL extra through ImageLoader, shows it full screen, and lets the user
 * pinch-zoom, pan, double-tap zoom, or single-tap to close. Pinch handling exists twice, in
 * onTouchEvent and in the touch listener on the body layout. Both share mode, oldDist and
 * mOldScale, and both turn the ratio of current to starting finger spacing into an absolute scale
 * for zoomInMega. Taps and drags go through mGestureDetector with PictureGestureListener.
 * onDestroy clears the view and recycles the wrapped bitmap.
 */
package com.pelnonex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import com.fenteren.imageControl.CacheableBitmapDrawable;
import com.fenteren.imageControl.ImageLoader;
import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.R;
import com.pelnonex.media.ImageViewFullscreenTouch;
import com.pelnonex.media.RotateBitmap;

public class FullImageViewActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "whp.FullImageViewActivity";

	/**
	 * The image view displaying the photo.
	 */
	ImageViewFullscreenTouch mImageView;

	/**
	 * mode becomes ZOOM only when a second finger lands more than 80 px from the first, and
	 * returns to NONE when any pointer lifts.
	 */
	static final int NONE = 0;
	static final int ZOOM = 1;
	int mode = NONE;

	PointF mid = new PointF();
	/**
	 * Finger spacing at pinch start, used as the denominator of every later scale ratio.
	 */
	float oldDist = 1f;
	float oldDelta = 1f;
	/**
	 * Image scale at pinch start. Multiplying it by the spacing ratio keeps each move relative to
	 * the start instead of compounding per event.
	 */
	private float mOldScale = 1f;

	/**
	 * Wraps the loaded bitmap with rotation 0. This activity recycles it in onDestroy.
	 */
	private RotateBitmap mRotateBitmap;

	private ZoomButtonsController mZoomButtonsController;
	GestureDetector mGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageLoader imageLoader = ImageLoader.getWrappedInstance(this);

		setContentView(R.layout.full_screen_view_image);
		mImageView = (ImageViewFullscreenTouch) findViewById(R.id.image_view);

		mImageView.setVisibility(View.VISIBLE);

		setupOnScreenControls();

		// When this extra is missing, nothing is loaded and the view stays empty.
		final String imageUri = getIntent().getStringExtra("com.pelnonex.service.EXTRA_PHOTO_URL");

		Log.d(getClass().getName(), "onCreate " + imageUri);
		if (imageUri != null) {
			imageLoader.loadImage(imageUri, new ImageLoader.SimpleOnImageLoadedListener() {

				@Override
				public void onImageLoaded(CacheableBitmapDrawable cbd) {
					// A null bitmap ends the activity rather than showing an empty viewer.
					if (cbd.getBitmap() != null) {
						onPictureRetrieved(cbd.getBitmap());
					} else {
						Log.e(getClass().getName(), "Bitmap from " + imageUri + " wasnt in cache!");
						finish();
					}
				}
			});
		}
	}

	private void scheduleDismissOnScreenControls() {

	}

	/**
	 * Update the state of the UI when the photo's bitmap is retrieved
	 * 
	 * @param bitmap the loaded bitmap
	 */
	public void onPictureRetrieved(Bitmap bitmap) {
		mImageView.setVisibility(View.VISIBLE);

		if (bitmap != null) {
			mRotateBitmap = new RotateBitmap(bitmap, 0);
			mImageView.setImageRotateBitmapResetBase(mRotateBitmap, true);
		}

		showOnScreenControls();
		scheduleDismissOnScreenControls();
	}

	/**
	 * Updates the state of the on-screen zoom buttons based on the current zoom level.
	 */
	private void updateZoomButtonsEnabled() {
		// When no controller exists, the zoom-button state is simply not updated.
		if (mZoomButtonsController != null) {
			mZoomButtonsController.setZoomInEnabled(canZoomIn());
			mZoomButtonsController.setZoomOutEnabled(canZoomOut());
		}
	}

	/**
	 * Determines whether the zoom-in button should be enabled.
	 * 
	 * @return true if the zoom-in button should be enabled
	 */
	private boolean canZoomIn() {
		ImageViewFullscreenTouch imageView = mImageView;
		float zoomLevel = imageView.getScale();
		return zoomLevel < imageView.mMaxZoom;
	}

	/**
	 * Determines whether the zoom-out button should be enabled.
	 * 
	 * @return true if the zoom-out button should be enabled
	 */
	private boolean canZoomOut() {
		ImageViewFullscreenTouch imageView = mImageView;
		float zoomLevel = imageView.getScale();
		// Scale 1 is the lower bound, so zoom-out is enabled only above it.
		return zoomLevel > 1;
	}

	@Override
	protected void onDestroy() {

		// The view and bitmap are cleaned up only when a bitmap was retrieved. Any Throwable is
		// logged so that super.onDestroy still runs.
		try {
			if (mImageView != null && mRotateBitmap != null) {
				mImageView.clear();
				mRotateBitmap.recycle();
			}
		} catch (Throwable t) {
			WHPLog.w(TAG, "", t);
		}

		if (mZoomButtonsController != null) {
			mZoomButtonsController.setVisible(false);
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	private void setupOnScreenControls() {
		View layout = findViewById(R.id.ln_body);
		setupOnTouchListeners(layout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {

		// The search key is consumed here, so the system's default search handling never starts.
		case KeyEvent.KEYCODE_SEARCH:
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	private void showOnScreenControls() {

		updateZoomButtonsEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Handle multi-touch events
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Distance between the first two pointers at the moment the second finger lands.
			oldDist = spacing(event);
			mOldScale = mImageView.getScale();
			oldDelta = 1f;

			if (oldDist > 80f) {
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 80f) {
					// Example: starting spacing 200 px and starting scale 1.5, then the fingers
					// move to 300 px apart. The ratio is 1.5, so zoomInMega gets 2.25.
					final float scale = newDist / oldDist;
					mImageView.zoomInMega(mOldScale * scale);
				}
			}
			break;
		}

		// Events reach here only when no view consumed them. They go to the gesture detector once
		// it exists.
		if (mGestureDetector != null) {
			return mGestureDetector.onTouchEvent(event);
		}
		return false;
	}

	/** Gesture listener for pics */
	private class PictureGestureListener extends GestureDetector.SimpleOnGestureListener {

		/** double tap - zoom out when zoomed in, otherwise zoom in on the tapped point */
		public boolean onDoubleTap(MotionEvent event) {

			ImageViewFullscreenTouch imgView = mImageView;
			float xPos = event.getX();
			float yPos = event.getY();

			float scale = imgView.getScale();

			// A scale above 2 resets to 1. Otherwise the image zooms to 3 at the tapped point, for
			// example from 1.5 to 3.
			if (scale > 1 + 1) {// Scale 1 should be minimum

				imgView.zoomTo(1);

			} else {
				imgView.zoomToPoint(3f, xPos, yPos);
			}

			return true;

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		/*
		 * single tap confirmed, closes the viewer
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Passing 0, 0 removes the exit animation so the viewer closes at once.
			finish();
			overridePendingTransition(0, 0);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			ImageViewFullscreenTouch imgView = mImageView;

			// Panning applies only above scale 1. distanceX and distanceY are previous minus
			// current positions, so they are negated to move the image with the finger.
			if (imgView.getScale() > 1f) { // only when zoomed in...

				imgView.postTranslateCenter(-distanceX, -distanceY);

			}

			return true;

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Returning false leaves flings unhandled.
			return false;
		}

	}

	/**
	 * Euclidean distance between pointers 0 and 1, which needs at least two pointers. For example,
	 * (0,0) and (60,80) give 100. It is called only on a second pointer landing or on moves while
	 * in ZOOM mode.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Stores the average of the two pointer positions in point, with no new allocation.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Attach a touch listener to the root view hierarchy that handles gestures and pinch zoom.
	 * 
	 * @param root the root view of the view hierarchy to which the touch listener should be attached
	 */
	private void setupOnTouchListeners(View root) {

		mGestureDetector = new GestureDetector(this, new PictureGestureListener());

		// Runs first on every event and returns false, so it never stops the rest of the handling.
		final View.OnTouchListener buttonListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				scheduleDismissOnScreenControls();

				return false;
			}
		};

		View.OnTouchListener listener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				buttonListener.onTouch(v, event);

				// The gesture detector sees every event before the pinch logic, so taps and drags
				// still work on the body layout.
				mGestureDetector.onTouchEvent(event);

				// Handle multi-touch events
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					mOldScale = mImageView.getScale();
					oldDist = spacing(event);

					if (oldDist > 80f) {
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					if (mode == ZOOM) {
					}
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:

					if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 80f) {
							final float scale = newDist / oldDist;
							mImageView.zoomInMega(mOldScale * scale);
						}
					}
					break;
				}
				// The event is always consumed
				return true;
			}
		};
		// The listener always returns true, so the body layout consumes every touch and receives
		// the full gesture stream.
		root.setOnTouchListener(listener);

	}
}
