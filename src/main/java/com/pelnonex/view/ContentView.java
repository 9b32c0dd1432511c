/*
 * A custom View that shows one Content object: it sizes the content to the view, centres it,
 * rotates it by mRotate and draws it. In editable mode it must sit inside a RelativeLayout;
 * touches pass through checkTouchEvent and a ContentGestureDetector, whose scale, rotate and move
 * callbacks change the content and the view's margins. Non-editable views measure by ScaleType:
 * FIT scales the intrinsic size into the measure spec, while SPECIFIED and EDIT take the content's
 * own size plus padding. When detached from a window the view stashes its content and restores it
 * on reattach if it is still valid.
 */
package com.pelnonex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.fenteren.imageControl.CacheableContent;
import com.fenteren.imageControl.CacheableView;
import com.pelnonex.R;
import com.pelnonex.view.content.CacheableBitmapContent;
import com.pelnonex.view.content.CacheableComposeContent;
import com.pelnonex.view.content.Content;
import com.pelnonex.view.gestureDetectors.ContentGestureDetector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Plays content</p>
 */
public class ContentView extends View implements ContentGestureDetector.GestureListener, CacheableView<CacheableComposeContent>,
        TouchChecker {
	
	/**
	 * Serves two roles: the default value for the scale-type attribute (ordinal 1 is EDIT) and the
	 * styled-attribute index read as the editable flag.
	 */
	private static final int SCALE_TYPE_EDIT = 1;

	private static final boolean DEBUG = false;
	private static final String DEBUG_URL = "http://img.sticker-host.example/stickers/android/xhdpi/lemur/lemur_14.png";
	private static final String TAG = "plague.ContentView";

	/**
	 * Static, so these counters are shared by every instance and only ever increase.
	 */
	private static int sDetachedCount = 0;
	private static int sAttachedCount = 0;

	/**
	 * Receives touches from onTouchEvent in editable mode and calls back onScale, onRotate, onMove
	 * and onSingleTapConfirmed on this view.
	 */
	private ContentGestureDetector mGestureDetector;
	/**
	 * Reused by checkTouchEvent on each call, being rewound or reset before use.
	 */
	private Matrix mTouchMatrix;
	private Path mTouchPath;
	private PointF mTouchPoint;
	/**
	 * Holds the latest requested X so a deferred layout listener applies the newest value rather
	 * than the one captured when it was registered.
	 */
	private int mContentX;
	private int mContentY;

	/**
	 * The ordinals (FIT 0, EDIT 1, SPECIFIED 2) are what the integer style attribute maps to in
	 * setViewAttributes.
	 */
	public static enum ScaleType {
		FIT,
		EDIT,
		SPECIFIED
	}
	
	private Content mContent;
	private Paint mDebugPaint;
	private ScaleType mScaleType;

	/**
	 * While false, invalidateView does nothing; it is updated from layout, screen-state and
	 * visibility callbacks.
	 */
	private boolean mVisible = true;
	/**
	 * Set by checkTouchEvent; while false an editable view drops touches before the gesture
	 * detector sees them.
	 */
	private boolean mCanTouchBeHandled = true;
	/**
	 * Forces onTouchEvent to return false, though the gesture detector still processes the event.
	 */
	private boolean mIsTouchHandlingPrevent = false;
	private OnClickListener mOnClickListener;
	/**
	 * Rotation in degrees about the view centre, used by onDraw and checkTouchEvent; copied from
	 * the content when it is attached.
	 */
	private float mRotate;
	/**
	 * Size chosen by the last measure; onScale compares it with the remeasured size to work out
	 * margin shifts.
	 */
	private int mMeasuredHeight;
	private int mMeasuredWidth;
	private boolean mIsEditable;

	public ContentView(Context context) {
		this(context, null);
	}

	/**
	 * Falls back to the theme attribute ContentViewDefaultStyle when no style is given.
	 */
	public ContentView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.ContentViewDefaultStyle);
	}

	public ContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setViewAttributes(context, attrs, defStyle);
	}

	@SuppressLint("NewApi") private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
		mTouchPath = new Path();
		mTouchMatrix = new Matrix();
		mGestureDetector = new ContentGestureDetector(context, this);
		setDrawingCacheEnabled(false);
		
		Resources.Theme theme = context.getTheme();
		TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.ContentView, defStyle, R.style.ContentViewDefaultStyle);
		// Read before the scale type; either flag turns on the other below, so editable and EDIT
		// always end up together.
		mIsEditable = array.getBoolean(SCALE_TYPE_EDIT, false);
		int type = array.getInt(0, SCALE_TYPE_EDIT);
		// Values outside 0..2 would index past ScaleType.values() and throw.
		mScaleType = ScaleType.values()[type];
		if (mScaleType == ScaleType.EDIT) {
			mIsEditable = true;
		}
		if (mIsEditable) {
			mScaleType = ScaleType.EDIT;
		}
		array.recycle();
		
		if (mIsEditable) {
			// Once laid out, the current placement is rewritten as explicit RelativeLayout margins
			// so onMove and onScale can move the view by editing them. Example: parent 400 wide,
			// view left 50 and right 150 gives leftMargin 50 and rightMargin 250.
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);

					if (!(getParent() instanceof RelativeLayout)) {
						throw new IllegalStateException("Parent should be RelativeLayout, if ContentView is editable");
					}
					
					int width = getMeasuredWidth();
					int height = getMeasuredHeight();
					int left = getLeft();
					int top = getTop();
					int right = getRight();
					int bottom = getBottom();
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
					lp.leftMargin = left;
					lp.topMargin = top;
					lp.rightMargin = ((RelativeLayout) getParent()).getMeasuredWidth() - right;
					lp.bottomMargin = ((RelativeLayout) getParent()).getMeasuredHeight() - bottom;
					ContentView.this.setLayoutParams(lp);

					requestLayout();
				}
			});
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
					getLayoutParams();
				}
			});
		}
	}

	/**
	 * Detaches the old content before swapping, then attaches the new one; null clears the view. A
	 * relayout and redraw follow because size and bounds depend on the content.
	 */
	public void setContent(@Nullable Content content) {
		if (mContent != null) {
			detachContent(mContent);
		}
		
		mContent = content;
		
		if (content != null) {
			attachContent(content);
		}
		requestLayout();
		invalidate();
	}
	
	public Content getContent() {
		return mContent;
	}

	/**
	 * Takes the rotation from the content so a restored content keeps its angle.
	 */
	private void attachContent(@NotNull Content content) {
		mRotate = content.getRotate();
		content.onAttached(this);
	}

	private void detachContent(@NotNull Content content) {
		content.onDetached(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Editable views take the content's own size plus padding, or the suggested minimum when
		// there is no content.
		if (mIsEditable || mScaleType == ScaleType.EDIT) {
			if (mContent == null) {
				mMeasuredWidth = getSuggestedMinimumWidth();
				mMeasuredHeight = getSuggestedMinimumHeight();
			} else {
				measureContent();
			}
		} else if (mScaleType == ScaleType.SPECIFIED) {
			// The spec sizes are used only when there is no content; measureContent overwrites
			// them otherwise.
			mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (mContent != null) {
				measureContent();
			}
		} else {
			// FIT: fits the intrinsic content size into the spec, keeping its aspect ratio where
			// the spec allows.
			int widthResult = MeasureSpec.getSize(widthMeasureSpec);
			int heightResult = MeasureSpec.getSize(heightMeasureSpec);
			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
			ViewGroup.LayoutParams lp = getLayoutParams();
			
			// An exact spec with a positive fixed layout size uses that layout value.
			if (widthSpecMode == MeasureSpec.EXACTLY && lp.width > 0) {
				widthResult = lp.width;
			}
			if (heightSpecMode == MeasureSpec.EXACTLY && lp.height > 0) {
				heightResult = lp.height;
			}
			
			if (mContent != null) {
				if (mContent instanceof CacheableBitmapContent) {
					String url = ((CacheableBitmapContent) mContent).getUrl();
				}
				
				final int mIntrinsicWidth = mContent.getIntrinsicWidth();
				final int mIntrinsicHeight = mContent.getIntrinsicHeight();
				float mDesiredAspect = (float) mIntrinsicWidth / (float) mIntrinsicHeight;
				
				// Only a dimension whose spec is not EXACTLY may be adjusted to match the aspect
				// ratio.
				boolean resizeWidth = widthSpecMode != MeasureSpec.EXACTLY;
				boolean resizeHeight = heightSpecMode != MeasureSpec.EXACTLY;
		
				int widthSize;
				int heightSize;
				if (resizeWidth || resizeHeight) {
					// With isMax set, an AT_MOST dimension first grows to the full available size.
					widthSize = resolveAdjustedSize(mIntrinsicWidth, widthResult, widthSpecMode, true);
					heightSize = resolveAdjustedSize(mIntrinsicHeight, heightResult, heightSpecMode, true);
		
					if (mDesiredAspect != 0.0f) {
						float actualAspect = (float) widthSize / (float) heightSize;
						// Width is corrected first, and height only if the width change did not
						// fit. Example: intrinsic 200x100, width AT_MOST 300, height EXACTLY 120:
						// width starts at 300, newWidth = 2 * 120 = 240 fits, so the result is
						// 240x120.
						if (Math.abs(actualAspect - mDesiredAspect) > 0.0000001) {
							boolean done = false;
							if (resizeWidth) {
								int newWidth = (int)(mDesiredAspect * heightSize);
								if (!resizeHeight) {
									widthSize = resolveAdjustedSize(newWidth, widthResult, widthSpecMode, false);
								}
								if (newWidth <= widthSize) {
									widthSize = newWidth;
									done = true;
								}
							}
							if (!done && resizeHeight) {
								int newHeight = (int)(widthSize / mDesiredAspect);
								if (!resizeWidth) {
									heightSize = resolveAdjustedSize(newHeight, heightResult, heightSpecMode, false);
								}
								if (newHeight <= heightSize) {
									heightSize = newHeight;
								}
							}
						}
					}
				} else {
					// Both dimensions exact: padded intrinsic size is passed through
					// resolveSizeAndState, which returns the spec size under EXACTLY.
					int w = (int)(getPaddingLeft() + mIntrinsicWidth + getPaddingRight());
					int h = (int)(getPaddingTop() + mIntrinsicHeight + getPaddingBottom());
		
					w = Math.max(w, getSuggestedMinimumWidth());
					h = Math.max(h, getSuggestedMinimumHeight());
		
					widthSize = resolveSizeAndState(w, widthMeasureSpec, 0);
					heightSize = resolveSizeAndState(h, heightMeasureSpec, 0);
				}
				
				// The smaller ratio keeps the whole content inside the view. Continuing the
				// example: min(240/200, 120/100) = 1.2, giving content 240x120.
				float cWidth = 1f * widthSize / mIntrinsicWidth;
				float cHeight = 1f * heightSize / mIntrinsicHeight;
				float scale = Math.min(cWidth, cHeight);
				// 0/0 gives NaN, for instance when an intrinsic size and the measured size are
				// both zero; this only logs.
				if (Float.isNaN(scale)) {
					Log.w(TAG, "contentScale is NaN");
					Log.w(TAG, "contentScaleWidth = " + cWidth + ", contentScaleHeight = " + cHeight);
					Log.w(TAG, "contentWidth = " + mIntrinsicWidth + ", contentHeight = " + mIntrinsicHeight);
					Log.w(TAG, "measuredWidth = " + widthSize + ", measuredHeight = " + heightSize);
				}
				mContent.setScale(scale);
				
				// Kept for onLayout, which centres a rectangle of this size.
				mMeasuredContentWidth = (int)(mIntrinsicWidth * scale);
				mMeasuredContentHeight = (int)(mIntrinsicHeight * scale);
				
				mMeasuredWidth = widthSize;
				mMeasuredHeight = heightSize;
			} else {
				// Without content the view takes the larger of spec size and suggested minimum.
				mMeasuredWidth = Math.max(getSuggestedMinimumWidth(), widthResult);
				mMeasuredHeight = Math.max(getSuggestedMinimumHeight(), heightResult);
			}
		}
		
		setMeasuredDimension(mMeasuredWidth, mMeasuredHeight);
	}

	/**
	 * On AT_MOST with a spec smaller than the desired size, the result is the spec size with the
	 * bit that View.MEASURED_STATE_TOO_SMALL also uses. Example: size 300, AT_MOST 200 gives 200
	 * with that bit set.
	 */
	public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize =  MeasureSpec.getSize(measureSpec);
        switch (specMode) {
        case MeasureSpec.UNSPECIFIED:
            result = size;
            break;
        case MeasureSpec.AT_MOST:
            if (specSize < size) {
                result = specSize | 0x01000000;
            } else {
                result = size;
            }
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        // Only the high state byte of childMeasuredState is merged in; the caller in this class
        // passes 0.
        return result | (childMeasuredState & 0xff000000);
    }
	
	/**
	 * The measureSpec parameter receives an already extracted size, not a packed spec. isMax makes
	 * AT_MOST return the full limit; otherwise the desired size is capped by it.
	 */
	private int resolveAdjustedSize(int desiredSize, int measureSpec, int specMode, boolean isMax) {
		int result = desiredSize;
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			result = desiredSize;
			break;
		case MeasureSpec.AT_MOST:
			// Grow to the spec size, or shrink to at most it.
			result = isMax ? measureSpec : Math.min(desiredSize, measureSpec);
			break;
		case MeasureSpec.EXACTLY:
			// No choice. Do what we are told.
			result = measureSpec;
			break;
		}
		return result;
	}
	
	/**
	 * Content size after scaling, read by onLayout; FIT sets it in onMeasure, EDIT and SPECIFIED
	 * set it in measureContent.
	 */
	private int mMeasuredContentWidth;
	private int mMeasuredContentHeight;
	/**
	 * Sets the view size from the content size plus padding; in FIT it reuses the content size
	 * computed earlier in onMeasure.
	 */
	private void measureContent() {
		int width = mContent.getWidth();
		int height = mContent.getHeight();
		if (mScaleType == ScaleType.EDIT) {
			mMeasuredContentWidth = width;
			mMeasuredContentHeight = height;
			mMeasuredWidth = getPaddingLeft() + width + getPaddingRight();
			mMeasuredHeight = getPaddingTop() + height + getPaddingBottom();
		} else if (mScaleType == ScaleType.SPECIFIED) {
			mMeasuredContentWidth = width;
			mMeasuredContentHeight = height;
			mMeasuredWidth = mMeasuredContentWidth + getPaddingLeft() + getPaddingRight();
			mMeasuredHeight = mMeasuredContentHeight + getPaddingTop() + getPaddingBottom();
		} else {
			mMeasuredWidth = mMeasuredContentWidth + getPaddingLeft() + getPaddingRight();
			mMeasuredHeight = mMeasuredContentHeight + getPaddingTop() + getPaddingBottom();
		}
	}
	
	/**
	 * Centres the measured content rectangle in the view. Example: view 300x200, content 240x120
	 * gives bounds 30,40 to 270,160.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mContent != null) {
			float mLeft = (getWidth() - mMeasuredContentWidth) / 2f;
			float mTop = (getHeight() - mMeasuredContentHeight) / 2f;
			float mRight = mLeft + mMeasuredContentWidth;
			float mBottom = mTop + mMeasuredContentHeight;
			
			Log.v(TAG, "onLayout: " + mLeft + "-" + mRight + ", " + mTop + "-" + mBottom);
			
			// The content's own bounds object is filled in and handed back through setBounds.
			RectF bounds = mContent.getBounds();
			bounds.set(mLeft, mTop, mRight, mBottom);
			mContent.setBounds(bounds);
		}
		
		mVisible = getVisibility() == View.VISIBLE;
	}

	/**
	 * Rotation is applied about the view centre between save and restore, so it does not leak into
	 * later drawing on the canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mContent != null) {
			// When the content's URL equals DEBUG_URL, logs the measured size for tracing.
			if (mContent instanceof CacheableBitmapContent) {
				String url = ((CacheableBitmapContent) mContent).getUrl();
				if (DEBUG_URL.equals(url)) {
					Log.v(TAG, "onDraw: catch debug url");
					Log.v(TAG, "onDraw: " + getMeasuredWidth() + "x" + getMeasuredHeight() + ":" + this);
				}
			}
			canvas.save();
			float cx = getMeasuredWidth() / 2f;
			float cy = getMeasuredHeight() / 2f;
			canvas.rotate(mRotate, cx, cy);
			if (mContent != null) {
				mContent.draw(canvas);
			}
			canvas.restore();
		}
	}

	/**
	 * Skipped while not visible; on API 16 and up the redraw is scheduled for the next animation
	 * frame.
	 */
	@SuppressLint("NewApi")
	public void invalidateView() {
		if (mVisible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	@SuppressLint("NewApi")
    @Override
	public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);
		// The screen being off counts as not visible; invalidateView then does nothing until it
		// turns on again.
		mVisible = screenState == SCREEN_STATE_ON;
		invalidateView();
	}
	
	@SuppressLint("NewApi") @Override
	protected void onVisibilityChanged(@NotNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisible = visibility == View.VISIBLE;
		invalidateView();
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == View.VISIBLE;
		invalidateView();
	}
	
	/**
	 * Editable views route touches to the gesture detector only if the last checkTouchEvent hit
	 * the content; other views use the default View handling, such as click listeners.
	 */
	@Override
	public boolean onTouchEvent(@NotNull MotionEvent event) {
		boolean result;
		if (mIsEditable) {
			if (mCanTouchBeHandled) {
				result = mGestureDetector.onTouch(event) && !mIsTouchHandlingPrevent;
			} else {
				result = false;
			}
		} else {
			result = super.onTouchEvent(event) && !mIsTouchHandlingPrevent;
		}
		return result;
	}
	
	/**
	 * Hit test: builds the content rectangle centred in the view, rotates it by the current angle
	 * and tests the point against the axis-aligned box around it. Example: content 100x50 in a
	 * 200x200 view rotated 90 degrees gives a box from 75,50 to 125,150. Corner areas of that box
	 * outside the rotated rectangle still count as hits.
	 */
	public boolean checkTouchEvent(@NotNull MotionEvent event) {
		if (mContent != null) {
			int cWidth = mContent.getWidth();
			int cHeight = mContent.getHeight();

			mTouchPath.rewind();
			// Integer division happens before conversion, so odd sizes lose half a pixel.
			float cx = getMeasuredWidth() / 2;
			float cy = getMeasuredHeight() / 2;
			mTouchPath.moveTo(cx - cWidth / 2, cy - cHeight / 2);
			mTouchPath.lineTo(cWidth / 2 + cx, cy - cHeight / 2);
			mTouchPath.lineTo(cWidth / 2 + cx, cHeight / 2 + cy);
			mTouchPath.lineTo(cx - cWidth / 2, cHeight / 2 + cy);

			mTouchMatrix.reset();
			mTouchMatrix.setRotate(getRotate(), cx, cy);
			mTouchPath.transform(mTouchMatrix);

			RectF bounds = new RectF();
			mTouchPath.computeBounds(bounds, false);

			PointF touchPoint = new PointF(event.getX(), event.getY());
			mTouchPoint = touchPoint;
			
			boolean canBeHandled = touchPoint.x >= bounds.left
					&& touchPoint.x <= bounds.right
					&& touchPoint.y >= bounds.top 
					&& touchPoint.y <= bounds.bottom;
			// Stored so the following onTouchEvent calls accept or drop the gesture.
			mCanTouchBeHandled = canBeHandled;
			return mCanTouchBeHandled;
		}
		return false;
	}

	/**
	 * Multiplies the current scale by the gesture factor, remeasures and shifts each margin by
	 * half the size change so the view keeps its centre. Example: width 100 to 120 shrinks left
	 * and right margins by 10 each. Assumes RelativeLayout params, as editable mode requires.
	 */
	@Override
	public boolean onScale(ContentGestureDetector detector) {
		if (mContent == null) {
			return false;
		}
		mContent.setScale(mContent.getScale() * detector.getScaleFactor());
		int lastMeasuredWidth = mMeasuredWidth;
		int lastMeasuredHeight = mMeasuredHeight;
		measureContent();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		
		lp.leftMargin -= (mMeasuredWidth - lastMeasuredWidth) / 2f;
		lp.rightMargin -= (mMeasuredWidth - lastMeasuredWidth) / 2f;
		lp.topMargin -= (mMeasuredHeight - lastMeasuredHeight) / 2f;
		lp.bottomMargin -= (mMeasuredHeight - lastMeasuredHeight) / 2f;
		
		lp.width = mMeasuredWidth;
		lp.height = mMeasuredHeight;
		
		requestLayout();
		return true;
	}

	@Override
	public boolean onRotate(ContentGestureDetector detector) {
		// Subtracting the delta sets the rotation direction; the new angle is pushed to the
		// content so it persists with it.
		mRotate -= detector.getRotationDegreesDelta();
		if (mContent != null) {
			mContent.setRotate(mRotate);
		}
		requestLayout();
		return true;
	}

	/**
	 * Moves the view by shifting opposite margins by the same whole-pixel amount, keeping its
	 * size.
	 */
	@Override
	public boolean onMove(ContentGestureDetector detector) {
		float dx = detector.getDx();
		float dy = detector.getDy();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		lp.leftMargin += (int) dx;
		lp.topMargin += (int) dy;
		lp.rightMargin -= (int) dx;
		lp.bottomMargin -= (int) dy;
		
		requestLayout();
		return true;
	}

	/**
	 * Taps detected by the gesture detector in editable mode are forwarded to the listener stored
	 * by setOnClickListener.
	 */
	@Override
	public void onSingleTapConfirmed(MotionEvent event) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this);
		}
	}

	@Override
	public void endMotion() {
		
	}

	@Override
	public void setCacheableContent(CacheableComposeContent content) {
		setContent(content);
	}

	@Override
	public void onContentSet(CacheableComposeContent content) {
		// Marks the cached content as in use while this view shows it, and clears the mark in
		// onContentUnset.
		content.setBeingUsed(true);
	}

	@Override
	public void onContentUnset(CacheableComposeContent content) {
		content.setBeingUsed(false);
	}
	
	/**
	 * Always false; setFreeOnDetach refuses any change.
	 */
	@Override
	public boolean isFreeOnDetach() {
		return false;
	}

	@Override
	public void setFreeOnDetach(boolean isFreeOnDetach) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Restores content stashed by onDetachedFromWindow unless other content was set meanwhile.
	 * CacheableContent that no longer has valid content is dropped instead of restored.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		sAttachedCount++;
		if (mContent == null && mDetachedContent != null) {
			if (mDetachedContent instanceof CacheableContent) {
				if (!((CacheableContent) mDetachedContent).hasValidContent()) {
					mDetachedContent = null;
					return;
				}
			}
			setContent(mDetachedContent);
		} else if (mContent != null && mDetachedContent != null) {
			mDetachedContent = null;
		}
	}
	
	/**
	 * Content held between detach and reattach; cleared once restored or superseded.
	 */
	private Content mDetachedContent;
	/**
	 * Clearing the content on detach runs Content.onDetached, while the stash lets
	 * onAttachedToWindow bring it back.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		sDetachedCount++;
		mDetachedContent = mContent;
		setContent(null);
	}

	public float getRotate() {
		return mRotate;
	}

	/**
	 * Only stores the angle; the content is not updated and no redraw is requested here.
	 */
	public void setRotate(float rotate) {
		mRotate = rotate;
	}

	/**
	 * Content X in parent coordinates, taken as left margin plus left padding; returns 0 before
	 * layout params exist.
	 */
	public int getContentX() {
		if (getLayoutParams() == null) return 0;
		return ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin + getPaddingLeft();
	}

	public int getContentY() {
		if (getLayoutParams() == null) return 0;
		return ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin + getPaddingTop();
	}

	/**
	 * Without layout params yet, the margin is applied after the next global layout, using the
	 * value last stored in mContentX.
	 */
	public void setContentX(int x) {
		this.mContentX = x;
		if (getLayoutParams() == null) {
			ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
					setContentXInner(mContentX);
				}
			});
		} else {
			setContentXInner(x);
		}
	}

	/**
	 * Inverse of getContentX: the margin is the X minus left padding. No relayout is requested
	 * here.
	 */
	private void setContentXInner(int x) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		if (lp == null) {
			throw new IllegalStateException("Illegal state: layout params is null. It should be prevented.");
		}
		lp.leftMargin = x - getPaddingLeft();
	}

	/**
	 * Same deferral as setContentX, for the top margin.
	 */
	public void setContentY(int y) {
		this.mContentY = y;
		if (getLayoutParams() == null) {
			ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					ViewCompat.removeOnGlobalLayoutTree(ContentView.this, this);
					setContentYInner(mContentY);
				}
			});
		} else {
			setContentYInner(y);
		}
	}

	private void setContentYInner(int y) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		if (lp == null) {
			throw new IllegalStateException("Illegal state: layout params is null. It should be prevented.");
		}
		lp.topMargin = y - getPaddingTop();
	}

	/**
	 * Ignored when there is no content; otherwise changes the content's default width and triggers
	 * a remeasure.
	 */
	public void setContentWidth(int contentWidth) {
		if (mContent != null) {
			mContent.setDefaultWidth(contentWidth);
			requestLayout();
		}
	}

	public void setContentHeight(int contentHeight) {
		if (mContent != null) {
			mContent.setDefaultHeight(contentHeight);
			requestLayout();
		}
	}

	/**
	 * Also kept locally because editable mode delivers taps through onSingleTapConfirmed instead
	 * of View click handling.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		mOnClickListener = l;
	}

	public void setPreventTouches(boolean isTouchHandlingPrevent) {
		mIsTouchHandlingPrevent = isTouchHandlingPrevent;
	}

	/**
	 * Takes effect on the next measure pass; no layout is requested here.
	 */
	public void setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
	}

	/**
	 * Unlike the style attributes, this does not force the scale type to EDIT or install the
	 * RelativeLayout margin listener.
	 */
	public void setEditable(boolean isEditable) {
		mIsEditable = isEditable;
	}

	public static class SavedState {
		private Content mContent;
		private int mX;
		private int mY;
		private float mRotate;
		private int mWidth;
		private int mHeight;
		private float mScale;
	}

	/**
	 * Records only the content position, from getContentX and getContentY.
	 */
	public SavedState createSavedState() {
		SavedState savedState = new SavedState();
		savedState.mX = getContentX();
		savedState.mY = getContentY();
		return savedState;
	}

}
